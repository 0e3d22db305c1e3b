package com.ralberio.free;

public final class R {
    private R() {
    }

    public static final class style {
        public static int Theme_Ralberio = 2131361802;

        private style() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_fg = 2130968582;

        private drawable() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131492864;

        private xml() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2130837508;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 2131296257;

        private string() {
        }
    }

}
