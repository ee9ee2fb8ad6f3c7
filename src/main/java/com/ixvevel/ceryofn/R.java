package com.ixvevel.ceryofn;

public final class R {

    private R() {}

    public static final class drawable {

        private drawable() {}

        public static int power_banner = 2130771968;
        public static int power_icon_source = 2130771969;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2130837504;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2130903040;
        public static int shutdown_not_allowed = 2130903041;
        public static int status_power_key = 2130903042;
        public static int status_requesting = 2130903043;
        public static int status_shutting_down = 2130903044;
        public static int status_system_dialog = 2130903045;
    }

    public static final class style {
        private style() {}

        public static int Theme_CeryOfn = 2130968576;
    }
}
