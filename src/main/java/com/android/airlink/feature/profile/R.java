package com.android.airlink.feature.profile;

public final class R {
    private R() {}
}
