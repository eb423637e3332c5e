package com.tapsdk.tapad.lib_bdadapter;

public final class R {
    private R() {}

    public static final class color {
        public static int bd_oauth_sdk_background_color = 2131034145;
        public static int bd_oauth_sdk_btn_text_color = 2131034146;
        public static int bd_oauth_sdk_edit_text_color = 2131034147;
        public static int bd_oauth_sdk_image_recommend_background_white = 2131034148;
        public static int bd_oauth_sdk_sdk_edit_neting_color = 2131034149;
        public static int bd_oauth_sdk_title_division_line_color = 2131034150;
        public static int bd_oauth_sdk_transparent = 2131034151;

        private color() {}
    }

    public static final class dimen {
        public static int bd_oauth_sdk_title_division_line_height = 2131099729;
        public static int bd_oauth_sdk_title_padding_left = 2131099730;
        public static int bd_oauth_sdk_title_padding_right = 2131099731;
        public static int sapi_sdk_text_size = 2131099776;
        public static int sapi_sdk_title_left_btn_text_size = 2131099777;
        public static int sapi_sdk_title_right_btn_text_size = 2131099778;
        public static int sapi_sdk_title_text_size = 2131099779;

        private dimen() {}
    }

    public static final class drawable {
        public static int bd_bg_app_icon = 2131165264;
        public static int bd_bg_black_round_rectangle = 2131165265;
        public static int bd_bg_blur_white = 2131165266;
        public static int bd_bg_hot_recommendation = 2131165267;
        public static int bd_bg_magnetic_sticker_middle = 2131165268;
        public static int bd_bg_magnetic_sticker_right = 2131165269;
        public static int bd_bg_red_circle = 2131165270;
        public static int bd_bg_red_rect = 2131165271;
        public static int bd_bg_red_ribbon_circle = 2131165272;
        public static int bd_bg_red_ribbon_rect = 2131165273;
        public static int bd_bg_round_corner_blue = 2131165274;
        public static int bd_bg_splash_noti_bg = 2131165275;
        public static int bd_bg_square_round_corner_blue = 2131165276;
        public static int bd_ic_arrow_up = 2131165277;
        public static int bd_ic_black_arrow_left = 2131165278;
        public static int bd_ic_black_cross = 2131165279;
        public static int bd_ic_black_three_points = 2131165280;
        public static int bd_ic_blue_no_ad = 2131165281;
        public static int bd_ic_fallback = 2131165282;
        public static int bd_ic_fallback_gray = 2131165283;
        public static int bd_ic_gift_box = 2131165284;
        public static int bd_ic_gift_ribbon = 2131165285;
        public static int bd_ic_gold_star = 2131165286;
        public static int bd_ic_gray_ad = 2131165287;
        public static int bd_ic_gray_ad_logo = 2131165288;
        public static int bd_ic_gray_bqt_logo = 2131165289;
        public static int bd_ic_gray_complaints = 2131165290;
        public static int bd_ic_gray_cross = 2131165291;
        public static int bd_ic_gray_cross_black_round = 2131165292;
        public static int bd_ic_gray_cross_white_oval = 2131165293;
        public static int bd_ic_gray_left_quot = 2131165294;
        public static int bd_ic_gray_logo = 2131165295;
        public static int bd_ic_gray_low_quality = 2131165296;
        public static int bd_ic_gray_repeat = 2131165297;
        public static int bd_ic_gray_right_quot = 2131165298;
        public static int bd_ic_gray_star = 2131165299;
        public static int bd_ic_gray_unlike = 2131165300;
        public static int bd_ic_guide_circle = 2131165301;
        public static int bd_ic_guide_finger = 2131165302;
        public static int bd_ic_half_gold_star = 2131165303;
        public static int bd_ic_light_gray_cross = 2131165304;
        public static int bd_ic_live = 2131165305;
        public static int bd_ic_orange_cross = 2131165306;
        public static int bd_ic_slide_arrow_duplicate = 2131165307;
        public static int bd_ic_slide_arrow_point = 2131165308;
        public static int bd_ic_splash_guide_arrow = 2131165309;
        public static int bd_ic_splash_guide_default_icon = 2131165310;
        public static int bd_ic_stars = 2131165311;
        public static int bd_ic_twist_phone = 2131165312;
        public static int bd_ic_video_play = 2131165313;
        public static int bd_ic_white_ad_gray_bg = 2131165314;
        public static int bd_ic_white_ad_logo = 2131165315;
        public static int bd_ic_white_ad_logo_gray_bg = 2131165316;
        public static int bd_ic_white_answer_error = 2131165317;
        public static int bd_ic_white_answer_right = 2131165318;
        public static int bd_ic_white_apo = 2131165319;
        public static int bd_ic_white_arrow_left = 2131165320;
        public static int bd_ic_white_arrow_right = 2131165321;
        public static int bd_ic_white_bqt_gray_bg = 2131165322;
        public static int bd_ic_white_bqt_logo = 2131165323;
        public static int bd_ic_white_bqt_logo_gray_bg = 2131165324;
        public static int bd_ic_white_comments = 2131165325;
        public static int bd_ic_white_cross = 2131165326;
        public static int bd_ic_white_cross_circle_shadow = 2131165327;
        public static int bd_ic_white_cross_dark_round = 2131165328;
        public static int bd_ic_white_cross_in_circle = 2131165329;
        public static int bd_ic_white_dl = 2131165330;
        public static int bd_ic_white_finger_shadow = 2131165331;
        public static int bd_ic_white_fullscreen_shrink = 2131165332;
        public static int bd_ic_white_fullscreen_stretch = 2131165333;
        public static int bd_ic_white_link = 2131165334;
        public static int bd_ic_white_logo = 2131165335;
        public static int bd_ic_white_logo_gray_bg = 2131165336;
        public static int bd_ic_white_pause = 2131165337;
        public static int bd_ic_white_pause_gray_round = 2131165338;
        public static int bd_ic_white_play = 2131165339;
        public static int bd_ic_white_replay = 2131165340;
        public static int bd_ic_white_replay_gray_round = 2131165341;
        public static int bd_ic_white_shake_gesture = 2131165342;
        public static int bd_ic_white_speed075 = 2131165343;
        public static int bd_ic_white_speed100 = 2131165344;
        public static int bd_ic_white_speed125 = 2131165345;
        public static int bd_ic_white_speed150 = 2131165346;
        public static int bd_ic_white_speed175 = 2131165347;
        public static int bd_ic_white_speed200 = 2131165348;
        public static int bd_ic_white_three_points = 2131165349;
        public static int bd_ic_white_voice = 2131165350;
        public static int bd_ic_white_voice_mute = 2131165351;
        public static int bd_ic_yellow_dl_black_bg = 2131165352;
        public static int bd_ic_yellow_lp_black_bg = 2131165353;
        public static int bd_mob_ad_bookmark_line = 2131165354;
        public static int bd_mob_tpl_discount_bg = 2131165355;
        public static int bd_oauth_sdk_btn_back = 2131165356;
        public static int bd_oauth_sdk_btn_blue = 2131165357;
        public static int bd_oauth_sdk_icon_connection_failed = 2131165358;
        public static int bd_oauth_sdk_icon_network_unavailable = 2131165359;
        public static int bd_progress_bar_horizontal_blue = 2131165360;
        public static int bd_rsp_big_red_heart = 2131165361;
        public static int bd_rsp_small_red_heart = 2131165362;
        public static int fb_img = 2131165397;
        public static int highest = 2131165400;
        public static int ic_stat_bd_notif_download = 2131165409;
        public static int rmb = 2131165499;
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
        public static int bd_oauth_title_layout = 2131296352;
        public static int btn_action = 2131296366;
        public static int btn_network_settings = 2131296370;
        public static int btn_retry = 2131296371;
        public static int button1 = 2131296372;
        public static int button2 = 2131296373;
        public static int content_layout = 2131296398;
        public static int content_status = 2131296399;
        public static int content_text = 2131296400;
        public static int desc = 2131296412;
        public static int download_close_icon = 2131296423;
        public static int download_file_name_text = 2131296424;
        public static int download_file_size_text = 2131296425;
        public static int download_progress = 2131296426;
        public static int download_state_icon = 2131296427;
        public static int icon = 2131296476;
        public static int left_icon = 2131296526;
        public static int notification_container = 2131296563;
        public static int notification_title = 2131296566;
        public static int oauth_title = 2131296567;
        public static int oauth_title_back = 2131296568;
        public static int oauth_webview_container = 2131296569;
        public static int progress = 2131296593;
        public static int progress_bar = 2131296599;
        public static int root_view = 2131296636;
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
        public static int title = 2131296743;

        private id() {}
    }

    public static final class layout {
        public static int baidu_mobads_notification_layout = 2131492895;
        public static int layout_bd_oauth_sdk_loading_timeout = 2131492926;
        public static int layout_bd_oauth_sdk_network_unavailable = 2131492927;
        public static int layout_bd_oauth_sdk_title_bar = 2131492928;
        public static int layout_bd_oauth_sdk_webview_with_title = 2131492929;
        public static int main = 2131492933;
        public static int mobads_cutom_notification_layout = 2131492934;
        public static int tapad_install_foward = 2131492971;
        public static int tapad_notification_content = 2131492972;
        public static int tapad_webview_bottom_downloading = 2131492973;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131689501;
        public static int bd_oauth_sdk_common_loading_timeout = 2131689502;
        public static int bd_oauth_sdk_common_network_unavailable = 2131689503;
        public static int bd_oauth_sdk_common_retry_btn_text = 2131689504;
        public static int bd_oauth_sdk_common_setting_btn_text = 2131689505;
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
        public static int bd_activity_dialog_theme = 2131755409;
        public static int bd_custom_notification_text = 2131755410;
        public static int bd_custom_notification_title = 2131755411;
        public static int bd_custom_progress_bar = 2131755412;
        public static int tapad_dirichlet_full_screen_dialog = 2131755442;
        public static int tapad_dirichlet_translucent_ad_activity = 2131755443;
        public static int tapad_download_progress_green = 2131755444;

        private style() {}
    }

    public static final class xml {
        public static int bd_file_paths = 2131886080;

        private xml() {}
    }
}
