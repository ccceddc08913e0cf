package com.android.airlink.feature.discovery;

public final class R {
    private R() {}
}
