package ru.norvotor.android.a0;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f07005d;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001d;
        public static int asset_statements = 0x7f0d001e;

        private string() {}
    }

    public static final class style {
        public static int NorvoTorTheme = 0x7f0e00a1;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f100000;

        private xml() {}
    }
}
