package com.zalvadex.stresslocatorhrv;

public final class R {
    public static final class string {
        public static final int app_name=0x7f080043;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }
    public static final class color {
        public static final int colorAccent=0x7f0e001a;
        public static final int colorPrimary=0x7f0e001b;
        public static final int colorPrimaryDark=0x7f0e001c;
    }
}
