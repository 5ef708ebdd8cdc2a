package ru.zalrimex.market;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_event_game = 2131165205;
        public static int ic_market = 2131165206;
        public static int ic_windows_edition = 2131165207;
        public static int market_icon_background = 2131165208;
        public static int market_icon_foreground = 2131165209;
        public static int market_icon_foreground_round = 2131165210;
        public static int market_launcher_background = 2131165211;
        public static int market_launcher_foreground = 2131165212;
        public static int market_splash_art = 2131165213;
        public static int market_splash_icon = 2131165214;
        public static int pc_banner = 2131165227;
        public static int tv_banner = 2131165228;
        public static int welcome_mame_20261107 = 2131165229;
        public static int welcome_mame_mobile_20261107 = 2131165230;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;
    }

    public static final class raw {
        private raw() {
        }

        public static int globalsign_root_r6 = 2131492865;
        public static int netplay_chime = 2131492866;
    }

    public static final class string {
        private string() {
        }

        public static int gcm_defaultSenderId = 2131558422;
        public static int google_api_key = 2131558423;
        public static int google_app_id = 2131558424;
        public static int google_crash_reporting_api_key = 2131558425;
        public static int google_storage_bucket = 2131558426;
        public static int project_id = 2131558436;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131623936;
        public static int EventDrawerTheme = 2131623937;
        public static int MarketLaunchTheme = 2131623938;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131755008;
    }
}
