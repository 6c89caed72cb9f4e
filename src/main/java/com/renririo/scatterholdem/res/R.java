package com.renririo.scatterholdem.res;

@SuppressWarnings("all")

public final class R {

    public static final class layout {
        public static final int notification_large = 2130903144;
        public static final int notification_small = 2130903147;
    }

    public static final class id {
        public static final int notifi_bg_field = 2131689776;
        public static final int notifi_icon_field = 2131689777;
        public static final int notifi_text_field = 2131689779;
        public static final int notifi_title_field = 2131689778;
    }

    public static final class drawable {
        public static final int app_icon = 2130837587;
        public static final int default_push_lg_bg = 2130837635;
        public static final int default_push_sm_bg = 2130837636;
        public static final int leanplum_default_push_icon = 2130837691;
        public static final int notif_icon = 2130837702;
        public static final int sp_background = 2130837713;
        public static final int sp_foreground = 2130837714;
    }

}
