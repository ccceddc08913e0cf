package com.android.airlink.core.bluetooth;

public final class R {
  private R() {
  }
}
