package com.taptap.sdk.achievement;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int achv_toast_icon = 2131165263;
        public static int bg_achievement_toast = 2131165264;
        public static int bg_web_loading = 2131165268;

        private drawable() {
        }
    }

    public static final class layout {
        public static int fragment_achievement_web = 2131492901;
        public static int layout_achievement_toast = 2131492903;

        private layout() {
        }
    }

    public static final class id {
        public static int achv_toast_achievement_name = 2131296295;
        public static int achv_toast_achievement_tips = 2131296296;
        public static int achv_toast_content = 2131296297;
        public static int achv_toast_icon = 2131296298;
        public static int achv_web_close = 2131296299;
        public static int achv_web_container = 2131296300;
        public static int achv_web_webview = 2131296301;
        public static int container = 2131296337;

        private id() {
        }
    }

    public static final class string {
        public static int achievement_tips_text = 2131623963;

        private string() {
        }
    }
}
