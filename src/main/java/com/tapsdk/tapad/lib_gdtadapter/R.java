package com.tapsdk.tapad.lib_gdtadapter;

public final class R {
    private R() {}

    public static final class anim {
        public static int slide_right_in = 2130772042;
        public static int slide_up = 2130772043;

        private anim() {}
    }

    public static final class drawable {
        public static int gdt_ic_express_pause = 2131165398;
        public static int gdt_ic_express_play = 2131165399;
        public static int tapad_banner_extreme_fallback = 2131165505;
        public static int tapad_bubble_default = 2131165506;
        public static int tapad_default_lava = 2131165507;
        public static int tapad_dirichlet_ic_back = 2131165508;
        public static int tapad_dirichlet_ic_close = 2131165509;
        public static int tapad_feed_extreme_fallback = 2131165510;
        public static int tapad_ic_close = 2131165511;
        public static int tapad_notification_button = 2131165512;
        public static int tapad_progress_horizontal_green = 2131165513;
        public static int tapad_webview_downloading_icon = 2131165514;
        public static int tapad_webview_downloading_pause_icon = 2131165515;

        private drawable() {}
    }

    public static final class id {
        public static int download_close_icon = 2131296423;
        public static int download_file_name_text = 2131296424;
        public static int download_file_size_text = 2131296425;
        public static int download_progress = 2131296426;
        public static int download_state_icon = 2131296427;
        public static int tapad_dirichlet_breathing_animator_tag = 2131296709;
        public static int tapad_dirichlet_core_action_tag = 2131296710;
        public static int tapad_dirichlet_debug_key_tag = 2131296711;
        public static int tapad_dirichlet_drawable_left_padding_tag = 2131296712;
        public static int tapad_dirichlet_drawable_left_size_tag = 2131296713;
        public static int tapad_dirichlet_drawable_left_tag = 2131296714;
        public static int tapad_dirichlet_inline_surface_host_tag = 2131296715;
        public static int tapad_dirichlet_named_animation_tag = 2131296716;
        public static int tapad_dirichlet_playable_webview_binding_tag = 2131296717;
        public static int tapad_dirichlet_provider_action_callback_tag = 2131296718;
        public static int tapad_dirichlet_provider_action_role_tag = 2131296719;
        public static int tapad_dirichlet_provider_action_slot_tag = 2131296720;
        public static int tapad_dirichlet_provider_attribution_slot_tag = 2131296721;
        public static int tapad_dirichlet_provider_media_slot_tag = 2131296722;
        public static int tapad_dirichlet_surface_window_focus_tag = 2131296723;
        public static int tapad_dirichlet_transition_motion_tag = 2131296724;
        public static int tapad_dirichlet_view_id_tag = 2131296725;
        public static int tapad_notification_action = 2131296726;
        public static int tapad_notification_cancel = 2131296727;
        public static int tapad_notification_content = 2131296728;
        public static int tapad_notification_icon = 2131296729;
        public static int tapad_notification_progress = 2131296730;
        public static int tapad_notification_progress_text = 2131296731;
        public static int tapad_notification_sub_content = 2131296732;
        public static int tapad_notification_title = 2131296733;

        private id() {}
    }

    public static final class integer {
        public static int min_screen_width_bucket = 2131361797;

        private integer() {}
    }

    public static final class layout {
        public static int tapad_install_foward = 2131492971;
        public static int tapad_notification_content = 2131492972;
        public static int tapad_webview_bottom_downloading = 2131492973;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131689501;
        public static int tapad_btn_cancel = 2131689624;
        public static int tapad_btn_continue = 2131689625;
        public static int tapad_btn_install = 2131689626;
        public static int tapad_dirichlet_download_complete = 2131689627;
        public static int tapad_dirichlet_download_error = 2131689628;
        public static int tapad_dirichlet_download_paused = 2131689629;
        public static int tapad_download_complete = 2131689630;
        public static int tapad_download_error = 2131689631;
        public static int tapad_download_last_duration = 2131689632;
        public static int tapad_download_paused = 2131689633;
        public static int tapad_download_preparing = 2131689634;
        public static int tapad_huawei_identifier_hiad_str_2 = 2131689635;
        public static int tapad_huawei_identifier_hiad_str_3 = 2131689636;
        public static int tapad_str_seconds = 2131689637;

        private string() {}
    }

    public static final class style {
        public static int DialogAnimationRight = 2131755186;
        public static int DialogAnimationUp = 2131755187;
        public static int DialogFullScreen = 2131755188;
        public static int tapad_dirichlet_full_screen_dialog = 2131755442;
        public static int tapad_dirichlet_translucent_ad_activity = 2131755443;
        public static int tapad_download_progress_green = 2131755444;

        private style() {}
    }

    public static final class xml {
        public static int gdt_file_path = 2131886082;

        private xml() {}
    }
}
