package com.quabevel.rptt;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130771968;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_channels = 2130837504;
        public static int ic_check = 2130837505;
        public static int ic_chevron_left = 2130837506;
        public static int ic_chevron_right = 2130837507;
        public static int ic_close = 2130837508;
        public static int ic_directions = 2130837509;
        public static int ic_launcher_foreground = 2130837510;
        public static int ic_launcher_monochrome = 2130837511;
        public static int ic_mesh = 2130837512;
        public static int ic_message = 2130837513;
        public static int ic_mic = 2130837514;
        public static int ic_more = 2130837515;
        public static int ic_notification = 2130837516;
        public static int ic_people = 2130837517;
        public static int ic_play = 2130837518;
        public static int ic_replay = 2130837519;
        public static int ic_send = 2130837520;
        public static int ic_settings = 2130837521;
        public static int ic_speaker = 2130837522;
        public static int ic_stop = 2130837523;
        public static int ic_work = 2130837524;
    }

    public static final class font {
        private font() {}

        public static int barlow_condensed_bold = 2130903040;
        public static int barlow_condensed_semibold = 2130903041;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2130968576;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131034112;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131099648;
    }

    public static final class xml {
        private xml() {}

        public static int device_admin = 2131165184;
    }
}
