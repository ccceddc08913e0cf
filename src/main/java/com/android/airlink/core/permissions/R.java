package com.android.airlink.core.permissions;

public final class R {
  private R() {
  }
}
