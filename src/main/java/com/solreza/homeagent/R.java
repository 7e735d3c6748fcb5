package com.solreza.homeagent;

/**
 * Resource identifiers.
 */
public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f06006b;
        public static int notification_accent = 0x7f0603a5;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_notification_piggy = 0x7f0800b1;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f11001e;
        public static int gcm_defaultSenderId = 0x7f11005d;
        public static int google_api_key = 0x7f110061;
        public static int google_app_id = 0x7f110062;
        public static int google_crash_reporting_api_key = 0x7f110063;
        public static int google_storage_bucket = 0x7f110064;
        public static int project_id = 0x7f11011e;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_HomeAgent = 0x7f12026f;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int file_paths = 0x7f140002;
    }
}
