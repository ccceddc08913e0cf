package com.android.airlink.core.sockets;

public final class R {
  private R() {
  }
}
