package com.cydelor.common.network;

public final class R {

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131689517;
        public static final int dialog_cancel = 2131689568;
        public static final int dialog_update_available = 2131689600;
        public static final int dialog_update_install = 2131689601;
        public static final int dialog_update_lastestversion = 2131689602;
        public static final int dialog_update_localversion = 2131689603;
        public static final int text_not_installed_market_app = 2131691223;
    }

    public static final class layout {
        private layout() {
        }

        public static final int layout_update_dialog = 2131493037;
        public static final int dialog_update_info = 2131492972;
    }

    public static final class id {
        private id() {
        }

        public static final int tv_version_compare = 2131297586;
        public static final int tv_update_desc = 2131297574;
        public static final int view = 2131297613;
        public static final int alter_dialog_cancel = 2131296292;
        public static final int alter_dialog_confirm = 2131296293;
        public static final int iv_check_update_top = 2131296523;
    }

    public static final class style {
        private style() {
        }

        public static final int Theme_dialog = 2131755467;
    }


    public static final class drawable {
        private drawable() {
        }

        public static final int image_update = 2131231218;
        public static final int background_btn_ok = 2131230820;
        public static final int background_btn_cancel = 2131230819;
        public static final int dialog_text_black_selector = 2131230968;
        public static final int background_dialog = 2131230828;
        public static final int ic_checkupdate_top = 2131231070;
        public static final int ripple_bg = 2131231292;
    }


    public static final class color {
        private color() {
        }

        public static final int color_text_dialog_button_disable = 2131099705;
        public static final int color_text_dialog_button_pressed = 2131099707;
        public static final int bg_dialog_window = 2131099688;
        public static final int color_text_dialog_button_normal = 2131099706;
    }
}
