package asia.vincentlee.tools;

public final class R {
    public static final class drawable {
        public static final int ic_tools = 0x7f020001;
        public static final int ic_notification = 0x7f020000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class color {
        public static final int icon_background = 0x7f010000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }

    public static final class raw {
        public static final int focus_alert = 0x7f040000;
    }
}
