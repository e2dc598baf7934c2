package ch.zalledor.opengym;

public final class R {
    private R() {}

    public static final class array {
        public static int android_wear_capabilities = 2130903040;
        public static int voice_log_weight_queries = 2130903041;
        private array() {}
    }

    public static final class attr {
        public static int queryPatterns = 2130968794;
        private attr() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131099715;
        public static int ic_launcher_christmas_background = 2131099716;
        public static int ic_launcher_halloween_background = 2131099717;
        public static int ic_launcher_light_background = 2131099718;
        public static int ic_launcher_mono_background = 2131099719;
        public static int ic_launcher_neon_background = 2131099720;
        public static int ic_launcher_orange_background = 2131099721;
        public static int ic_launcher_pink_background = 2131099722;
        public static int ic_launcher_sky_background = 2131099723;
        public static int ic_launcher_violet_background = 2131099724;
        public static int widget_bg = 2131099761;
        public static int widget_flame = 2131099762;
        public static int widget_freeze = 2131099763;
        public static int widget_line = 2131099764;
        public static int widget_text = 2131099765;
        public static int widget_text_2 = 2131099766;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_monochrome = 2131230836;
        public static int ic_shortcut_start = 2131230837;
        public static int ic_shortcut_stats = 2131230838;
        public static int ic_shortcut_weigh = 2131230839;
        public static int ic_stat_dumbbell = 2131230840;
        public static int ic_widget_calendar = 2131230842;
        public static int ic_widget_chart = 2131230843;
        public static int ic_widget_dumbbell = 2131230844;
        public static int ic_widget_flame = 2131230845;
        public static int ic_widget_medal = 2131230846;
        public static int ic_widget_scale = 2131230847;
        public static int ic_widget_trophy = 2131230848;
        public static int rest_skip_bg = 2131230863;
        public static int splash = 2131230864;
        public static int widget_bg = 2131230868;
        public static int widget_btn = 2131230869;
        private drawable() {}
    }

    public static final class id {
        public static int caption_a = 2131296326;
        public static int caption_b = 2131296327;
        public static int col_a = 2131296336;
        public static int col_b = 2131296337;
        public static int icon_a = 2131296370;
        public static int icon_b = 2131296371;
        public static int lg_line = 2131296379;
        public static int lg_log = 2131296380;
        public static int lg_name = 2131296381;
        public static int lg_r = 2131296382;
        public static int lg_r_minus = 2131296383;
        public static int lg_r_plus = 2131296384;
        public static int lg_row_r = 2131296385;
        public static int lg_row_s = 2131296386;
        public static int lg_row_w = 2131296387;
        public static int lg_s = 2131296388;
        public static int lg_s_minus = 2131296389;
        public static int lg_s_plus = 2131296390;
        public static int lg_w = 2131296391;
        public static int lg_w_minus = 2131296392;
        public static int lg_w_plus = 2131296393;
        public static int rest_bar = 2131296416;
        public static int rest_chrono = 2131296417;
        public static int rest_clock = 2131296418;
        public static int rest_minus = 2131296419;
        public static int rest_next = 2131296420;
        public static int rest_pause = 2131296421;
        public static int rest_plus = 2131296422;
        public static int rest_skip = 2131296423;
        public static int title_a = 2131296481;
        public static int title_b = 2131296482;
        public static int trend_a = 2131296486;
        public static int trend_b = 2131296487;
        public static int value_a = 2131296492;
        public static int value_b = 2131296493;
        public static int widget_root = 2131296502;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int rest_countdown = 2131492904;
        public static int rest_countdown_big = 2131492905;
        public static int widget_logger = 2131492911;
        public static int widget_logger_row = 2131492912;
        public static int widget_medium = 2131492913;
        public static int widget_preview = 2131492914;
        public static int widget_row = 2131492915;
        public static int widget_small = 2131492916;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_christmas = 2131558402;
        public static int ic_launcher_christmas_foreground = 2131558403;
        public static int ic_launcher_christmas_round = 2131558404;
        public static int ic_launcher_foreground = 2131558405;
        public static int ic_launcher_halloween = 2131558406;
        public static int ic_launcher_halloween_foreground = 2131558407;
        public static int ic_launcher_halloween_round = 2131558408;
        public static int ic_launcher_light = 2131558409;
        public static int ic_launcher_light_foreground = 2131558410;
        public static int ic_launcher_light_round = 2131558411;
        public static int ic_launcher_mono = 2131558412;
        public static int ic_launcher_mono_foreground = 2131558413;
        public static int ic_launcher_mono_round = 2131558414;
        public static int ic_launcher_neon = 2131558415;
        public static int ic_launcher_neon_foreground = 2131558416;
        public static int ic_launcher_neon_round = 2131558417;
        public static int ic_launcher_orange = 2131558418;
        public static int ic_launcher_orange_foreground = 2131558419;
        public static int ic_launcher_orange_round = 2131558420;
        public static int ic_launcher_pink = 2131558421;
        public static int ic_launcher_pink_foreground = 2131558422;
        public static int ic_launcher_pink_round = 2131558423;
        public static int ic_launcher_round = 2131558424;
        public static int ic_launcher_sky = 2131558425;
        public static int ic_launcher_sky_foreground = 2131558426;
        public static int ic_launcher_sky_round = 2131558427;
        public static int ic_launcher_violet = 2131558428;
        public static int ic_launcher_violet_foreground = 2131558429;
        public static int ic_launcher_violet_round = 2131558430;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623990;
        public static int package_name = 2131623992;
        public static int rest_channel_desc = 2131623993;
        public static int rest_channel_name = 2131623994;
        public static int rest_countdown_channel_name = 2131623995;
        public static int rest_quiet_channel_name = 2131623996;
        public static int shortcut_start = 2131623998;
        public static int shortcut_stats = 2131623999;
        public static int shortcut_weigh = 2131624000;
        public static int title_activity_main = 2131624002;
        public static int widget_beside = 2131624003;
        public static int widget_desc = 2131624004;
        public static int widget_done = 2131624005;
        public static int widget_empty = 2131624006;
        public static int widget_kind_challenges = 2131624007;
        public static int widget_kind_next = 2131624008;
        public static int widget_kind_records = 2131624009;
        public static int widget_kind_streak = 2131624010;
        public static int widget_kind_volume = 2131624011;
        public static int widget_kind_week = 2131624012;
        public static int widget_kind_weight = 2131624013;
        public static int widget_name = 2131624014;
        public static int widget_what = 2131624015;
        public static int workout_channel_desc = 2131624016;
        public static int workout_channel_name = 2131624017;
        private string() {}
    }

    public static final class style {
        public static int Accent_Brand = 2131689472;
        public static int Accent_Gold = 2131689473;
        public static int Accent_Lime = 2131689474;
        public static int Accent_Orange = 2131689475;
        public static int Accent_Pink = 2131689476;
        public static int Accent_Red = 2131689477;
        public static int Accent_Sky = 2131689478;
        public static int Accent_Teal = 2131689479;
        public static int Accent_Violet = 2131689480;
        public static int AppTheme = 2131689486;
        public static int AppTheme_NoActionBar = 2131689487;
        public static int AppTheme_NoActionBarLaunch = 2131689488;
        public static int WidgetConfigTheme = 2131689845;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int config = 2131820545;
        public static int data_extraction_rules = 2131820546;
        public static int file_paths = 2131820547;
        public static int network_security_config = 2131820549;
        public static int opengym_widget_info = 2131820550;
        public static int shortcuts = 2131820551;
        private xml() {}
    }
}
