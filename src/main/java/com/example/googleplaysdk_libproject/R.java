package com.example.googleplaysdk_libproject;

public final class R {
    public static final class attr {
    }
    public static final class bool {
        public static final int unisdk_common_isTablet = 2131361793;
    }
    public static final class color {
        public static final int unisdk_protocol_color_dark_green = 2131165224;
        public static final int unisdk_protocol_color_dark_red = 2131165226;
        public static final int unisdk_protocol_color_light_green = 2131165223;
        public static final int unisdk_protocol_color_light_red = 2131165225;
        public static final int unisdk_protocol_color_white = 2131165222;
    }
    public static final class dimen {
        public static final int unisdk_protocol_view_bottom_height = 2131099703;
        public static final int unisdk_protocol_view_btn_width = 2131099704;
        public static final int unisdk_protocol_view_top_height = 2131099702;
    }
    public static final class drawable {
        public static final int ic_launcher = 2130837571;
        public static final int unisdk_protocol_green_btn_selector = 2130837528;
        public static final int unisdk_protocol_left = 2130837564;
        public static final int unisdk_protocol_left_white = 2130837565;
        public static final int unisdk_protocol_line = 2130837566;
        public static final int unisdk_protocol_logo = 2130837567;
        public static final int unisdk_protocol_red_btn_selector = 2130837529;
        public static final int unisdk_protocol_right = 2130837568;
        public static final int unisdk_protocol_right_white = 2130837569;
        public static final int unisdk_webview_close = 2130837570;
    }
    public static final class id {
        public static final int progressBar1 = 2131296318;
        public static final int protocol_agree_tv = 2131296313;
        public static final int protocol_center_layout = 2131296314;
        public static final int unisdk_protocol_accept_btn = 2131296312;
        public static final int unisdk_protocol_accept_ll = 2131296311;
        public static final int unisdk_protocol_botttom_layout = 2131296306;
        public static final int unisdk_protocol_confirm_btn = 2131296308;
        public static final int unisdk_protocol_confirm_ll = 2131296307;
        public static final int unisdk_protocol_left_btn = 2131296315;
        public static final int unisdk_protocol_logo_iv = 2131296303;
        public static final int unisdk_protocol_page_tv = 2131296305;
        public static final int unisdk_protocol_reject_btn = 2131296310;
        public static final int unisdk_protocol_reject_ll = 2131296309;
        public static final int unisdk_protocol_right_btn = 2131296316;
        public static final int unisdk_protocol_title_tv = 2131296304;
        public static final int unisdk_protocol_top_layout = 2131296302;
        public static final int unisdk_protocol_tv = 2131296317;
    }
    public static final class layout {
        public static final int unisdk_protocol_view = 2130968593;
        public static final int unisdk_webview_progressdialog = 2130968594;
    }
    public static final class string {
        public static final int not_support_google_iap = 2131230797;
        public static final int unisdk_protocol_accept = 2131230795;
        public static final int unisdk_protocol_confirm = 2131230794;
        public static final int unisdk_protocol_reject = 2131230796;
        public static final int unisdk_protocol_title = 2131230793;
    }
    public static final class style {
        public static final int unisdk_protocol_dialog = 2131034121;
        public static final int unisdk_webview_dialog = 2131034122;
    }
}
