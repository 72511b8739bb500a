package de.fenverix.medien;

public final class R {
    private R() {}

    public static final class color {
        public static int cdv_splashscreen_background = 0x7F050029;

        private color() {}
    }

    public static final class drawable {
        public static int ic_action_next_item = 0x7F070059;
        public static int ic_action_previous_item = 0x7F07005A;
        public static int ic_action_remove = 0x7F07005B;
        public static int ic_cdv_splashscreen = 0x7F07005C;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F0C0000;

        private mipmap() {}
    }

    public static final class string {
        public static int activity_name = 0x7F0D001B;
        public static int app_name = 0x7F0D001D;
        public static int launcher_name = 0x7F0D001E;

        private string() {}
    }

    public static final class style {
        public static int Theme_App_SplashScreen = 0x7F0E00FB;

        private style() {}
    }

    public static final class xml {
        public static int cdv_core_file_provider_paths = 0x7F100000;
        public static int config = 0x7F100001;

        private xml() {}
    }
}
