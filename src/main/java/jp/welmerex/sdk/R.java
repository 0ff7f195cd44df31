package jp.welmerex.sdk;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}
        public static final int baseTextColor   = 2130968748;
        public static final int lyricsMode      = 2130969043;
        public static final int overTextColor   = 2130969066;
    }
    public static final class id {
        private id() {}
        public static final int auto = 2131296368;
        public static final int lsy  = 2131296571;
        public static final int txt  = 2131296851;
        public static final int wsy  = 2131296893;
    }

    public static final class string {
        private string() {}
        public static final int app_name = 2131689525;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] SpLyricsView = {
            0x01010095, /* 0 */
            0x01010096, /* 1 */
            0x01010097, /* 2 */
            0x010100af, /* 3 */
            0x01010161, /* 4 */
            0x01010162, /* 5 */
            0x01010163, /* 6 */
            0x01010164, /* 7 */
            0x7f0400ac, /* 8 */
            0x7f0401d3, /* 9 */
            0x7f0401ea, /* 10 */
        };
        public static final int SpLyricsView_android_gravity     = 3;
        public static final int SpLyricsView_android_shadowColor = 4;
        public static final int SpLyricsView_android_shadowDx    = 5;
        public static final int SpLyricsView_android_shadowDy    = 6;
        public static final int SpLyricsView_android_shadowRadius = 7;
        public static final int SpLyricsView_android_textSize     = 0;
        public static final int SpLyricsView_android_textStyle    = 2;
        public static final int SpLyricsView_android_typeface     = 1;
        public static final int SpLyricsView_baseTextColor        = 8;
        public static final int SpLyricsView_lyricsMode           = 9;
        public static final int SpLyricsView_overTextColor        = 10;
    }
}
