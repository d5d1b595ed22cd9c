package com.belratec.official;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int green_bg = 2131034232;
        public static int purple_200 = 2131034870;
        public static int purple_500 = 2131034871;
        public static int purple_700 = 2131034872;
        public static int teal_200 = 2131034885;
        public static int teal_700 = 2131034886;
        public static int white = 2131034889;


        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165365;
        public static int ic_launcher_foreground = 2131165366;


        private drawable() {
        }
    }

    public static final class id {
        public static int Splash = 2131230732;
        public static int area = 2131230801;
        public static int imageButtonExit = 2131230957;
        public static int imageView4 = 2131230958;
        public static int popWV = 2131231093;


        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_pop = 2131427357;


        private layout() {
        }
    }

    public static final class mipmap {
        public static int buttonclose = 2131558400;
        public static int ic_launcher = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;
        public static int splash = 2131558404;


        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755038;
        public static int default_web_client_id = 2131755069;
        public static int gcm_defaultSenderId = 2131755177;
        public static int google_api_key = 2131755178;
        public static int google_app_id = 2131755179;
        public static int google_crash_reporting_api_key = 2131755180;
        public static int google_storage_bucket = 2131755181;
        public static int ok = 2131755287;
        public static int pool_data = 2131755293;
        public static int project_id = 2131755294;


        private string() {
        }
    }

    public static final class style {
        public static int Theme_MM7Slot = 2131821150;


        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;


        private xml() {
        }
    }

    private R() {
    }
}
