package com.dornezo.garson;

public final class R {

    private R() {}

    public static final class id {
        private id() {}
        public static int webView = 2131231237;
        public static int swipeRefresh = 2131231171;
        public static int progressBar = 2131231094;
        public static int errorView = 2131230911;
        public static int alarmBanner = 2131230793;
        public static int alarmBannerText = 2131230794;
        public static int btnStopAlarm = 2131230828;
        public static int btnRetry = 2131230827;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class color {
        private color() {}
        public static int primary = 2131035038;
        public static int primary_dark = 2131035039;
        public static int accent = 2131034137;
        public static int background = 2131034142;
        public static int white = 2131035063;
        public static int muted = 2131035035;
        public static int danger = 2131034161;
        public static int success = 2131035054;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2131165330;
    }

    public static final class raw {
        private raw() {}
        public static int table_knock = 2131689472;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int channel_foreground_name = 2131755053;
        public static int channel_foreground_desc = 2131755052;
        public static int channel_alarm_name = 2131755051;
        public static int channel_alarm_desc = 2131755050;
        public static int service_running_title = 2131755186;
        public static int service_running_content = 2131755185;
        public static int network_error_title = 2131755174;
        public static int network_error_desc = 2131755173;
        public static int retry = 2131755180;
    }

    public static final class style {
        private style() {}
        public static int Theme_Karekod360Garson = 2131821163;
    }
}
