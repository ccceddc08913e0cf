package com.android.airlink.feature.pairing;

public final class R {
    private R() {}
}
