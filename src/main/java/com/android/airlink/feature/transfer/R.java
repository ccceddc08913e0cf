package com.android.airlink.feature.transfer;

/** Transfer feature resource holder. */
public final class R {
    private R() {}
}
