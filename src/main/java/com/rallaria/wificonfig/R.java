package com.rallaria.wificonfig;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f1000f8;
    }

    public static final class raw {
        private raw() {}

        public static final int mix_audio = 0x7f0f0005;
    }
}
