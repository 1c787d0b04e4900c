package com.obsania.streamtv;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034163;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165272;
        public static int icon = 2131165273;
        public static int banner = 2131165263;
        public static int splash_background = 2131165286;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_App_Starting = 2131624180;
        private style() {}
    }
}
