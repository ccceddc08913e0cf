package com.android.airlink.core.notification;

public final class R {
  private R() {
  }
}
