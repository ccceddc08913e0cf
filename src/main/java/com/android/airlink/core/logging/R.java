package com.android.airlink.core.logging;

public final class R {
  private R() {
  }
}
