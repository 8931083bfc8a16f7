package com.mileza.musicvault;

public final class R {
    public static final class drawable {
        public static final int banner = 0x7f010000;
        public static final int ic_launcher = 0x7f010002;
        public static final int floating_bg = 0x7f010001;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;
        public static final int ic_launcher_round = 0x7f040001;
    }

    public static final class layout {
        public static final int widget_compact_bar = 0x7f030001;
        public static final int widget_large_player = 0x7f030002;
        public static final int floating_mini_player = 0x7f030000;
    }

    public static final class xml {
        public static final int widget_compact_info = 0x7f070000;
        public static final int widget_large_info = 0x7f070001;
    }

    public static final class id {
        public static final int widget_compact_root = 0x7f02000c;
        public static final int widget_thumb = 0x7f020015;
        public static final int widget_track_title = 0x7f020017;
        public static final int widget_track_artist = 0x7f020016;
        public static final int widget_btn_prev = 0x7f02000b;
        public static final int widget_btn_play_pause = 0x7f02000a;
        public static final int widget_btn_next = 0x7f020009;
        public static final int widget_large_root = 0x7f020012;
        public static final int widget_large_thumb = 0x7f020013;
        public static final int widget_large_title = 0x7f020014;
        public static final int widget_large_artist = 0x7f02000e;
        public static final int widget_large_album = 0x7f02000d;
        public static final int widget_large_btn_prev = 0x7f020011;
        public static final int widget_large_btn_play_pause = 0x7f020010;
        public static final int widget_large_btn_next = 0x7f02000f;
        public static final int floating_root_layout = 0x7f020005;
        public static final int floating_controls_wrap = 0x7f020004;
        public static final int floating_thumb = 0x7f020006;
        public static final int floating_btn_prev = 0x7f020003;
        public static final int floating_btn_play_pause = 0x7f020002;
        public static final int floating_btn_next = 0x7f020001;
        public static final int floating_btn_close = 0x7f020000;
        public static final int floating_txt_title = 0x7f020008;
        public static final int floating_txt_artist = 0x7f020007;
    }

    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int widget_compact_desc = 0x7f050001;
        public static final int widget_large_desc = 0x7f050002;
    }

    public static final class style {
        public static final int Theme_MusicVault = 0x7f060000;
    }
}
