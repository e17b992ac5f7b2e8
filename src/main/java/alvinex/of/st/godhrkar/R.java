package alvinex.of.st.godhrkar;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 2131034159;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;

        private color() {}
    }

    public static final class mipmap {
        public static int icon = 2131558400;
        public static int icon_background = 2131558401;
        public static int icon_foreground = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int appName = 2131689500;
        public static int app_name = 2131689501;
        public static int iconName = 2131689527;
        public static int private_version = 2131689635;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755019;

        private style() {}
    }

    public static final class xml {
        public static int backup = 2131886080;

        private xml() {}
    }
}
