package com.tordaren.hopperbagcollector;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7F020004;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7F040006;
        public static int ic_launcher_foreground = 0x7F040007;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F080000;
        public static int ic_launcher_round = 0x7F080001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7F090003;
        private string() {}
    }

    public static final class style {
        public static int Theme_Collector = 0x7F0A0009;
        private style() {}
    }
}
