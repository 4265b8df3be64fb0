package com.obnevia.devicetest;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f0c001c;
        public static int hce_aid_group = 0x7f0c0029;
        public static int hce_service_description = 0x7f0c002a;

        private string() {
        }
    }

    public static final class color {
        public static int obnevia_cream = 0x7f040042;
        public static int obnevia_gold = 0x7f040043;
        public static int obnevia_green = 0x7f040044;
        public static int obnevia_icon_background = 0x7f040045;
        public static int obnevia_ink = 0x7f040046;
        public static int obnevia_splash_background = 0x7f040047;
        public static int obnevia_teal = 0x7f040048;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f060064;
        public static int obnevia_splash_icon = 0x7f060072;
        public static int splash_screen = 0x7f060073;
        public static int ticket_entrance = 0x7f060074;
        public static int ticket_evening = 0x7f060075;
        public static int ticket_vip = 0x7f060076;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0d0005;

        private style() {
        }
    }

    public static final class xml {
        public static int obnevia_hce_service = 0x7f0f0000;

        private xml() {
        }
    }
}
