package com.android.airlink.core.storage;

public final class R {
  private R() {
  }
}
