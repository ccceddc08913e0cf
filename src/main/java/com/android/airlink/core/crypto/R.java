package com.android.airlink.core.crypto;

public final class R {
  private R() {
  }
}
