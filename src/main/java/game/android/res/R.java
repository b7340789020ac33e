package game.android.res;

public final class R {
    private R() {}

    public static final class bool {
        public static final int ga_autoActivityTracking = 0x7f050006;
        public static final int ga_reportUncaughtExceptions = 0x7f050007;
        private bool() {}
    }

    public static final class color {
        public static final int common_action_bar_splitter = 0x7f060065;
        public static final int common_signin_btn_dark_text_default = 0x7f060071;
        public static final int common_signin_btn_dark_text_disabled = 0x7f060072;
        public static final int common_signin_btn_dark_text_focused = 0x7f060073;
        public static final int common_signin_btn_dark_text_pressed = 0x7f060074;
        public static final int common_signin_btn_default_background = 0x7f060075;
        public static final int common_signin_btn_light_text_default = 0x7f060076;
        public static final int common_signin_btn_light_text_disabled = 0x7f060077;
        public static final int common_signin_btn_light_text_focused = 0x7f060078;
        public static final int common_signin_btn_light_text_pressed = 0x7f060079;
        public static final int common_signin_btn_text_dark = 0x7f06007a;
        public static final int common_signin_btn_text_light = 0x7f06007b;
        public static final int notification_icon_background;
        public static final int text_color_juan = 0x7f0601c1;
        public static final int text_shadow_pablo = 0x7f0601c2;

        static
        {
            notification_icon_background = 0x7f0601a9;
        }
        private color() {}
    }

    public static final class drawable {
        public static final int android_collect_icon;
        public static final int android_dismiss_icon = 0x7f080096;
        public static final int android_notification_icon;
        public static final int bonus_button = 0x7f0800f2;
        public static final int bonus_button_focused = 0x7f0800f3;
        public static final int bonus_button_pressed = 0x7f0800f4;
        public static final int common_signin_btn_icon_dark = 0x7f08012b;
        public static final int common_signin_btn_icon_disabled_dark = 0x7f08012c;
        public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f08012d;
        public static final int common_signin_btn_icon_disabled_focus_light = 0x7f08012e;
        public static final int common_signin_btn_icon_disabled_light = 0x7f08012f;
        public static final int common_signin_btn_icon_focus_dark = 0x7f080130;
        public static final int common_signin_btn_icon_focus_light = 0x7f080131;
        public static final int common_signin_btn_icon_light = 0x7f080132;
        public static final int common_signin_btn_icon_normal_dark = 0x7f080133;
        public static final int common_signin_btn_icon_normal_light = 0x7f080134;
        public static final int common_signin_btn_icon_pressed_dark = 0x7f080135;
        public static final int common_signin_btn_icon_pressed_light = 0x7f080136;
        public static final int common_signin_btn_text_dark = 0x7f080137;
        public static final int common_signin_btn_text_disabled_dark = 0x7f080138;
        public static final int common_signin_btn_text_disabled_focus_dark = 0x7f080139;
        public static final int common_signin_btn_text_disabled_focus_light = 0x7f08013a;
        public static final int common_signin_btn_text_disabled_light = 0x7f08013b;
        public static final int common_signin_btn_text_focus_dark = 0x7f08013c;
        public static final int common_signin_btn_text_focus_light = 0x7f08013d;
        public static final int common_signin_btn_text_light = 0x7f08013e;
        public static final int common_signin_btn_text_normal_dark = 0x7f08013f;
        public static final int common_signin_btn_text_normal_light = 0x7f080140;
        public static final int common_signin_btn_text_pressed_dark = 0x7f080141;
        public static final int common_signin_btn_text_pressed_light = 0x7f080142;
        public static final int ic_plusone_medium_off_client = 0x7f0801ee;
        public static final int ic_plusone_small_off_client = 0x7f0801ef;
        public static final int ic_plusone_standard_off_client = 0x7f0801f0;
        public static final int ic_plusone_tall_off_client = 0x7f0801f1;
        public static final int loading01 = 0x7f0801f2;
        public static final int loading02 = 0x7f0801f3;
        public static final int loading03 = 0x7f0801f4;
        public static final int loading04 = 0x7f0801f5;
        public static final int loading05 = 0x7f0801f6;
        public static final int loading06 = 0x7f0801f7;
        public static final int loading07 = 0x7f0801f8;
        public static final int loading08 = 0x7f0801f9;
        public static final int loading_animation = 0x7f0801fa;

        static
        {
            android_collect_icon = 0x7f080095;
            android_notification_icon = 0x7f080097;
        }
        private drawable() {}
    }

    public static final class id {
        public static final int imageView;

        static
        {
            imageView = 2131362243;
        }
        private id() {}
    }

    public static final class integer {
        public static final int google_play_services_version = 0x7f0b000c;
        private integer() {}
    }

    public static final class layout {
        public static final int activity_loading_dialog;

        static
        {
            activity_loading_dialog = 0x7f0d001d;
        }
        private layout() {}
    }

    public static final class string {
        public static final int app_id = 0x7f120059;
        public static final int auth_google_play_services_client_facebook_display_name = 0x7f120068;
        public static final int auth_google_play_services_client_google_display_name = 0x7f120069;
        public static final int common_google_play_services_unknown_issue = 0x7f12008f;
        public static final int ga_trackingId = 0x7f1200e9;
        public static final int game_name;
        public static final int gamehelper_app_misconfigured = 0x7f1200ec;
        public static final int gamehelper_license_failed = 0x7f1200ed;
        public static final int gamehelper_sign_in_failed = 0x7f1200ee;
        public static final int gamehelper_unknown_error = 0x7f1200ef;
        public static final int helpText = 0x7f1200f5;
        public static final int loading_credits = 0x7f12018d;
        public static final int rate_game = 0x7f1201c2;
        public static final int rate_game_description = 0x7f1201c3;
        public static final int rate_game_no_thanks = 0x7f1201c4;
        public static final int welcomeText = 0x7f1201d3;

        static
        {
            game_name = 0x7f1200ea;
        }
        private string() {}
    }

    public static final class style {
        public static final int UnityThemeSelector = 0x7f1301f0;
        private style() {}
    }

    public static final class xml {
        public static final int global_tracker = 0x7f150001;
        public static final int network_security_config = 0x7f150004;
        private xml() {}
    }
}
