package com.android.airlink.data;

public final class R {
    private R() {
    }
}
