package com.drarilix.writer;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}
        public static int Theme_Writer = 0x7f0a0008;
    }

    public static final class color {
        private color() {}
        public static int brand = 0x7f020002;
        public static int ic_launcher_background = 0x7f020005;
        public static int paper = 0x7f020008;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040007;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
    }
}
