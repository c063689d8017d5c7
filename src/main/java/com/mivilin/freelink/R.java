package com.mivilin.freelink;

public final class R {
    public static final class drawable {
        public static int ic_launcher = 2130968603;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131230721;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_FreeLink = 2131296264;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131427328;

        private xml() {
        }
    }

    private R() {
    }
}
