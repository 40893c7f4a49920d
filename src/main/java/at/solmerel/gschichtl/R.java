package at.solmerel.gschichtl;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f0800d2;
        public static int ic_launcher_monochrome = 0x7f0800d3;
        public static int ic_camera = 0x7f0800ac;
        public static int ic_upload = 0x7f08015f;
        public static int ic_globe = 0x7f0800b1;
        public static int ic_download = 0x7f0800b0;
        public static int ic_qr_code = 0x7f08015d;

        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f060055;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f100005;

        private style() {}
    }
}
