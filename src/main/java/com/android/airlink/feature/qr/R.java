package com.android.airlink.feature.qr;

public final class R {
    private R() {}
}
