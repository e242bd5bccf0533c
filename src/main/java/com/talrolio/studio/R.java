package com.talrolio.studio;

public final class R {
    public static final class id {
        public static final int widget_root = 0x7f030004;
        public static final int widget_play = 0x7f030003;
        public static final int widget_next = 0x7f030002;
        public static final int widget_title = 0x7f030005;
        public static final int widget_artist = 0x7f030001;
        public static final int widget_art = 0x7f030000;
    }

    public static final class layout {
        public static final int widget_swar = 0x7f040000;
    }

    public static final class drawable {
        public static final int ic_widget_play = 0x7f020003;
        public static final int ic_widget_pause = 0x7f020002;
        public static final int ic_widget_next = 0x7f020001;
        public static final int ic_launcher_foreground = 0x7f020000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }

    public static final class color {
        public static final int ic_launcher_background = 0x7f010000;
    }

    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int shortcut_shuffle = 0x7f060003;
        public static final int shortcut_search = 0x7f060002;
        public static final int shortcut_equalizer = 0x7f060001;
        public static final int widget_description = 0x7f060004;
    }

    public static final class xml {
        public static final int widget_info = 0x7f070001;
        public static final int shortcuts = 0x7f070000;
    }
}
