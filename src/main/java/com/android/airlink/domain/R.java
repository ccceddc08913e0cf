package com.android.airlink.domain;

public final class R {
    private R() {}
}
