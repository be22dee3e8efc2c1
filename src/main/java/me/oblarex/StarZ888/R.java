package me.oblarex.StarZ888;

public final class R {

    private R() {
    }

    public static final class anim {
        public static int animka = 2130771980;

        private anim() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034854;

        private color() {
        }
    }

    public static final class drawable {
        public static int ad = 2131165304;
        public static int banner = 2131165307;
        public static int ic_close = 2131165324;
        public static int ic_launcher_background = 2131165326;
        public static int ic_launcher_foreground = 2131165327;
        public static int logo = 2131165336;
        public static int no_conn = 2131165397;

        private drawable() {
        }
    }

    public static final class id {
        public static int adImageView = 2131230790;
        public static int closeAdButton = 2131230840;
        public static int no_internet = 2131231033;
        public static int webView = 2131231209;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_Site = 2131755128;
        public static int Theme_Site = 2131755634;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }
}
