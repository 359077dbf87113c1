package com.garreria.probe;

/**
 * Resource ids.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001d;
        public static int a11y_desc = 0x7f0f0000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f070090;
        public static int ic_notify = 0x7f070098;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_service_config = 0x7f120000;
    }

    public static final class style {
        private style() {}
        public static int Theme_JevProbe = 0x7f100227;
    }

    public static final class raw {
        private raw() {}
        public static int jev_pubkey = 0x7f0e0000;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f05005f;
    }
}
