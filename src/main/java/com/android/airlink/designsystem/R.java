package com.android.airlink.designsystem;

public final class R {
    private R() {}

    public static final class drawable {
        public static int icon = 2131099655;
        public static int logo = 2131099656;
        private drawable() {}
    }
}
