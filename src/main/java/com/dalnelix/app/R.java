package com.dalnelix.app;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int mc_bg = 0x7f050362;
        public static int mc_gold = 0x7f050363;
        public static int mc_muted = 0x7f050364;
        public static int mc_surface = 0x7f050365;
        public static int mc_text = 0x7f050366;
        public static int white = 0x7f0503b6;

        private color() {}
    }

    public static final class drawable {
        public static int bg_progress = 0x7f070079;
        public static int ic_launcher_background = 0x7f070093;
        public static int ic_launcher_foreground = 0x7f070094;
        public static int ic_notification = 0x7f07009d;

        private drawable() {}
    }

    public static final class id {
        public static int errorLayout = 0x7f0800bb;
        public static int progressBar = 0x7f080172;
        public static int retryButton = 0x7f08017a;
        public static int root = 0x7f080180;
        public static int webView = 0x7f080206;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int error_message = 0x7f0f0030;
        public static int error_title = 0x7f0f0031;
        public static int retry = 0x7f0f00a8;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_Dalnelix = 0x7f100077;
        public static int Theme_Dalnelix = 0x7f1002b9;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;

        private xml() {}
    }
}
