package com.android.airlink.feature.history;

public final class R {
    private R() {}
}
