package com.android.airlink.core.wifi;

public final class R {
    private R() {
    }
}
