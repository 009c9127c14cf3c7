package com.google.android.gms.vision;

public final class R {

    public static final class styleable {
        public static final int AdsAttrs_adSize = 0x00000000;
        public static final int AdsAttrs_adSizes = 0x00000001;
        public static final int AdsAttrs_adUnitId = 0x00000002;
        public static final int[] AdsAttrs = {
            R.attr.adSize, R.attr.adSizes, R.attr.adUnitId
        };
        public static final int LoadingImageView_circleCrop = 0x00000002;
        public static final int LoadingImageView_imageAspectRatio = 0x00000001;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0x00000000;
        public static final int[] LoadingImageView = {
            R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop
        };
        public static final int MapAttrs_ambientEnabled = 0x00000010;
        public static final int MapAttrs_cameraBearing = 0x00000001;
        public static final int MapAttrs_cameraTargetLat = 0x00000002;
        public static final int MapAttrs_cameraTargetLng = 0x00000003;
        public static final int MapAttrs_cameraTilt = 0x00000004;
        public static final int MapAttrs_cameraZoom = 0x00000005;
        public static final int MapAttrs_liteMode = 0x00000006;
        public static final int MapAttrs_mapType = 0x00000000;
        public static final int MapAttrs_uiCompass = 0x00000007;
        public static final int MapAttrs_uiMapToolbar = 0x0000000f;
        public static final int MapAttrs_uiRotateGestures = 0x00000008;
        public static final int MapAttrs_uiScrollGestures = 0x00000009;
        public static final int MapAttrs_uiTiltGestures = 0x0000000a;
        public static final int MapAttrs_uiZoomControls = 0x0000000b;
        public static final int MapAttrs_uiZoomGestures = 0x0000000c;
        public static final int MapAttrs_useViewLifecycle = 0x0000000d;
        public static final int MapAttrs_zOrderOnTop = 0x0000000e;
        public static final int[] MapAttrs = {
            R.attr.mapType, R.attr.cameraBearing, R.attr.cameraTargetLat,
            R.attr.cameraTargetLng, R.attr.cameraTilt, R.attr.cameraZoom,
            R.attr.liteMode, R.attr.uiCompass, R.attr.uiRotateGestures,
            R.attr.uiScrollGestures, R.attr.uiTiltGestures, R.attr.uiZoomControls,
            R.attr.uiZoomGestures, R.attr.useViewLifecycle, R.attr.zOrderOnTop,
            R.attr.uiMapToolbar, R.attr.ambientEnabled
        };
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131362155;
    }

    public static final class string {
        public static final int accept = 2131232065;
        public static final int auth_google_play_services_client_facebook_display_name = 2131232070;
        public static final int auth_google_play_services_client_google_display_name = 2131232071;
        public static final int common_android_wear_notification_needs_update_text = 2131230737;
        public static final int common_android_wear_update_text = 2131230738;
        public static final int common_android_wear_update_title = 2131230739;
        public static final int common_google_play_services_api_unavailable_text = 2131230740;
        public static final int common_google_play_services_enable_button = 2131230741;
        public static final int common_google_play_services_enable_text = 2131230742;
        public static final int common_google_play_services_enable_title = 2131230743;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131230744;
        public static final int common_google_play_services_install_button = 2131230745;
        public static final int common_google_play_services_install_text_phone = 2131230746;
        public static final int common_google_play_services_install_text_tablet = 2131230747;
        public static final int common_google_play_services_install_title = 2131230748;
        public static final int common_google_play_services_invalid_account_text = 2131230749;
        public static final int common_google_play_services_invalid_account_title = 2131230750;
        public static final int common_google_play_services_needs_enabling_title = 2131230751;
        public static final int common_google_play_services_network_error_text = 2131230752;
        public static final int common_google_play_services_network_error_title = 2131230753;
        public static final int common_google_play_services_notification_needs_update_title = 2131230754;
        public static final int common_google_play_services_notification_ticker = 2131230755;
        public static final int common_google_play_services_sign_in_failed_text = 2131230756;
        public static final int common_google_play_services_sign_in_failed_title = 2131230757;
        public static final int common_google_play_services_unknown_issue = 2131230758;
        public static final int common_google_play_services_unsupported_text = 2131230759;
        public static final int common_google_play_services_unsupported_title = 2131230760;
        public static final int common_google_play_services_update_button = 2131230761;
        public static final int common_google_play_services_update_text = 2131230762;
        public static final int common_google_play_services_update_title = 2131230763;
        public static final int common_google_play_services_updating_text = 2131230764;
        public static final int common_google_play_services_updating_title = 2131230765;
        public static final int common_open_on_phone = 2131230766;
        public static final int common_signin_button_text = 2131232074;
        public static final int common_signin_button_text_long = 2131232075;
        public static final int create_calendar_message = 2131232076;
        public static final int create_calendar_title = 2131232077;
        public static final int decline = 2131232078;
        public static final int store_picture_message = 2131232108;
        public static final int store_picture_title = 2131232109;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131165189;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131492876;
    }

    public static final class id {
        public static final int adjust_height = 2131689564;
        public static final int adjust_width = 2131689565;
        public static final int hybrid = 2131689566;
        public static final int none = 2131689508;
        public static final int normal = 2131689504;
        public static final int satellite = 2131689567;
        public static final int terrain = 2131689568;
        public static final int wrap_content = 2131689525;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837687;
        public static final int common_ic_googleplayservices = 2130837688;
        public static final int common_signin_btn_icon_dark = 2130837689;
        public static final int common_signin_btn_icon_disabled_dark = 2130837690;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837691;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837692;
        public static final int common_signin_btn_icon_disabled_light = 2130837693;
        public static final int common_signin_btn_icon_focus_dark = 2130837694;
        public static final int common_signin_btn_icon_focus_light = 2130837695;
        public static final int common_signin_btn_icon_light = 2130837696;
        public static final int common_signin_btn_icon_normal_dark = 2130837697;
        public static final int common_signin_btn_icon_normal_light = 2130837698;
        public static final int common_signin_btn_icon_pressed_dark = 2130837699;
        public static final int common_signin_btn_icon_pressed_light = 2130837700;
        public static final int common_signin_btn_text_dark = 2130837701;
        public static final int common_signin_btn_text_disabled_dark = 2130837702;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837703;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837704;
        public static final int common_signin_btn_text_disabled_light = 2130837705;
        public static final int common_signin_btn_text_focus_dark = 2130837706;
        public static final int common_signin_btn_text_focus_light = 2130837707;
        public static final int common_signin_btn_text_light = 2130837708;
        public static final int common_signin_btn_text_normal_dark = 2130837709;
        public static final int common_signin_btn_text_normal_light = 2130837710;
        public static final int common_signin_btn_text_pressed_dark = 2130837711;
        public static final int common_signin_btn_text_pressed_light = 2130837712;
        public static final int powered_by_google_dark = 2130838260;
        public static final int powered_by_google_light = 2130838261;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131558422;
        public static final int common_signin_btn_dark_text_default = 2131558423;
        public static final int common_signin_btn_dark_text_disabled = 2131558424;
        public static final int common_signin_btn_dark_text_focused = 2131558425;
        public static final int common_signin_btn_dark_text_pressed = 2131558426;
        public static final int common_signin_btn_default_background = 2131558427;
        public static final int common_signin_btn_light_text_default = 2131558428;
        public static final int common_signin_btn_light_text_disabled = 2131558429;
        public static final int common_signin_btn_light_text_focused = 2131558430;
        public static final int common_signin_btn_light_text_pressed = 2131558431;
        public static final int common_signin_btn_text_dark = 2131558625;
        public static final int common_signin_btn_text_light = 2131558626;
    }

    public static final class attr {
        public static final int adSize = 2130772007;
        public static final int adSizes = 2130772008;
        public static final int adUnitId = 2130772009;
        public static final int ambientEnabled = 2130772278;
        public static final int cameraBearing = 2130772263;
        public static final int cameraTargetLat = 2130772264;
        public static final int cameraTargetLng = 2130772265;
        public static final int cameraTilt = 2130772266;
        public static final int cameraZoom = 2130772267;
        public static final int circleCrop = 2130772261;
        public static final int imageAspectRatio = 2130772260;
        public static final int imageAspectRatioAdjust = 2130772259;
        public static final int liteMode = 2130772268;
        public static final int mapType = 2130772262;
        public static final int uiCompass = 2130772269;
        public static final int uiMapToolbar = 2130772277;
        public static final int uiRotateGestures = 2130772270;
        public static final int uiScrollGestures = 2130772271;
        public static final int uiTiltGestures = 2130772272;
        public static final int uiZoomControls = 2130772273;
        public static final int uiZoomGestures = 2130772274;
        public static final int useViewLifecycle = 2130772275;
        public static final int zOrderOnTop = 2130772276;
    }
}
