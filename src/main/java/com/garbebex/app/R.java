package com.garbebex.app;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int config = 2131951617;
        public static int file_paths = 2131951618;

        private xml() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBar = 2131820556;
        public static int AppTheme_NoActionBarLaunch = 2131820557;

        private style() {
        }
    }

    public static final class string {
        public static int accept_call = 2131755035;
        public static int app_name = 2131755037;
        public static int azure_b2c_scheme = 2131755039;
        public static int azure_b2c_signature_hash = 2131755040;
        public static int custom_host = 2131755077;
        public static int custom_url_for_oauth = 2131755078;
        public static int custom_url_scheme = 2131755079;
        public static int decline_call = 2131755080;
        public static int default_web_client_id = 2131755081;
        public static int disconnect_call = 2131755082;
        public static int firebase_database_url = 2131755092;
        public static int gcm_defaultSenderId = 2131755093;
        public static int google_api_key = 2131755094;
        public static int google_app_id = 2131755095;
        public static int google_crash_reporting_api_key = 2131755096;
        public static int google_storage_bucket = 2131755097;
        public static int ionic_app_id = 2131755100;
        public static int ionic_channel_name = 2131755101;
        public static int ionic_max_versions = 2131755102;
        public static int ionic_min_background_duration = 2131755103;
        public static int ionic_update_api = 2131755104;
        public static int ionic_update_method = 2131755105;
        public static int mute_call = 2131755207;
        public static int oauth_custom_url_scheme = 2131755210;
        public static int open_app = 2131755211;
        public static int package_name = 2131755212;
        public static int project_id = 2131755218;
        public static int server_client_id = 2131755223;
        public static int title_activity_main = 2131755227;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int call_in_progress = 2131427360;
        public static int incoming_call = 2131427381;

        private layout() {
        }
    }

    public static final class id {
        public static int accept_button = 2131230735;
        public static int call_actions = 2131230817;
        public static int call_in_progress_layout = 2131230818;
        public static int caller_name = 2131230819;
        public static int caller_number = 2131230820;
        public static int decline_button = 2131230860;
        public static int disconnect_button = 2131230875;
        public static int header = 2131230928;
        public static int incoming_call_layout = 2131230942;
        public static int mute_button = 2131231021;
        public static int open_app_button = 2131231040;

        private id() {
        }
    }

    public static final class drawable {
        public static int android_chrome_512x512 = 2131165304;
        public static int black_linq_letter_logo = 2131165307;
        public static int ic_accept_call_icon = 2131165344;
        public static int ic_call = 2131165346;
        public static int ic_decline_call_icon = 2131165355;
        public static int ic_launcher_background = 2131165357;
        public static int ic_launcher_foreground = 2131165358;
        public static int ic_mute_icon = 2131165366;
        public static int launch_splash = 2131165369;
        public static int splash = 2131165443;

        private drawable() {
        }
    }

    public static final class color {
        public static int colorAccent = 2131034163;
        public static int colorPrimary = 2131034164;
        public static int colorPrimaryDark = 2131034165;
        public static int ic_launcher_background = 2131034225;
        public static int splash_background = 2131034866;

        private color() {
        }
    }
}
