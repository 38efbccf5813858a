package com.melrovo.signage;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f050058;
        public static int ic_launcher_foreground = 0x7f050059;
        public static int ic_notification = 0x7f05005a;
        public static int tv_banner = 0x7f050068;
    }

    public static final class id {
        private id() {}
        public static int texture_player_view = 0x7f070099;
    }

    public static final class layout {
        private layout() {}
        public static int view_texture_player = 0x7f09001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0001;
        public static int server_channel_desc = 0x7f0c0082;
        public static int server_channel_name = 0x7f0c0083;
        public static int server_notification_title = 0x7f0c0084;
    }

    public static final class style {
        private style() {}
        public static int Theme_DisplayTV = 0x7f0d002f;
    }
}
