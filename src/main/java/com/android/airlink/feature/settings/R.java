package com.android.airlink.feature.settings;

public final class R {
    private R() {}
}
