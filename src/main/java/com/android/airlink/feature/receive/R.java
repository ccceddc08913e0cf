package com.android.airlink.feature.receive;

public final class R {
    private R() {}
}
