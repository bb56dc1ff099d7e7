package com.lorvebex.app;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070090;
        public static int ic_launcher_foreground = 0x7f070091;

        private drawable() {}
    }

    public static final class id {
        public static int backBtn = 0x7f080051;
        public static int connectBtn = 0x7f08006d;
        public static int recentLbl = 0x7f080145;
        public static int recentList = 0x7f080146;
        public static int serverError = 0x7f080167;
        public static int serverInput = 0x7f080168;
        public static int serverSpin = 0x7f080169;

        private id() {}
    }

    public static final class layout {
        public static int activity_server = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int back = 0x7f0f001e;
        public static int change_server = 0x7f0f002c;
        public static int reload = 0x7f0f00a2;
        public static int server_cta = 0x7f0f00a7;
        public static int server_hint = 0x7f0f00a8;
        public static int server_invalid = 0x7f0f00a9;
        public static int server_recent = 0x7f0f00aa;
        public static int server_title = 0x7f0f00ab;

        private string() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;

        private xml() {}
    }
}
