package com.melsato.button;

public final class R {
    private R() {
    }

    public static final class array {
        private array() {
        }

        public static int com_google_android_gms_fonts_certs = 2130903041;
        public static int com_google_android_gms_fonts_certs_dev = 2130903042;
        public static int com_google_android_gms_fonts_certs_prod = 2130903043;
        public static int preloaded_fonts = 2130903048;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int button_background_dark = 2131230824;
        public static int button_background_light = 2131230825;
        public static int circle = 2131230826;
        public static int circle_bananamania = 2131230827;
        public static int circle_lavenderweb = 2131230828;
        public static int circle_lightapricot = 2131230829;
        public static int circle_lightblue = 2131230830;
        public static int circle_melon = 2131230831;
        public static int circle_pewterblue = 2131230832;
        public static int circle_powderblue = 2131230833;
        public static int circle_purpleshadows = 2131230834;
        public static int circle_thistle = 2131230835;
        public static int divider_for_dark = 2131230880;
        public static int divider_for_light = 2131230881;
        public static int launch_background = 2131230929;
        public static int rounded_green = 2131230947;
        public static int rounded_grey = 2131230948;
        public static int rounded_layout_dark = 2131230949;
        public static int rounded_layout_light = 2131230950;
    }

    public static final class font {
        private font() {
        }

        public static int raleway = 2131296256;
        public static int worksans = 2131296257;
    }

    public static final class id {
        private id() {
        }

        public static int addText = 2131361857;
        public static int bgCircle = 2131361872;
        public static int bottleActivityName = 2131361874;
        public static int bottleAnalyzeText = 2131361875;
        public static int bottleButtonLayout = 2131361876;
        public static int bottleCircle = 2131361877;
        public static int bottleIcon = 2131361878;
        public static int bottleLast = 2131361879;
        public static int bottleLogText = 2131361880;
        public static int bottleTextLayout = 2131361881;
        public static int bottleTile = 2131361882;
        public static int breastfeedActivityName = 2131361886;
        public static int breastfeedAnalyzeText = 2131361887;
        public static int breastfeedButtonLayout = 2131361888;
        public static int breastfeedCircle = 2131361889;
        public static int breastfeedIcon = 2131361890;
        public static int breastfeedLast = 2131361891;
        public static int breastfeedLogText = 2131361892;
        public static int breastfeedTextLayout = 2131361893;
        public static int breastfeedTile = 2131361894;
        public static int daily_totals_Layout = 2131362026;
        public static int daily_totals_image = 2131362027;
        public static int diaperActivityName = 2131362038;
        public static int diaperActvityName = 2131362039;
        public static int diaperAnalyzeText = 2131362040;
        public static int diaperButtonLayout = 2131362041;
        public static int diaperCircle = 2131362042;
        public static int diaperIcon = 2131362043;
        public static int diaperLast = 2131362044;
        public static int diaperLogText = 2131362045;
        public static int diaperTextLayout = 2131362046;
        public static int diaperTile = 2131362047;
        public static int divider1 = 2131362050;
        public static int divider2 = 2131362051;
        public static int divider3 = 2131362052;
        public static int divider4 = 2131362053;
        public static int header = 2131362086;
        public static int imageView5 = 2131362096;
        public static int imgPremiumBadge = 2131362102;
        public static int imgWidgetAlbumArt = 2131362103;
        public static int largeLayout = 2131362111;
        public static int layout1 = 2131362112;
        public static int layout_root = 2131362114;
        public static int leftChrono = 2131362118;
        public static int leftPlayPause = 2131362119;
        public static int leftSide = 2131362120;
        public static int linearLayout = 2131362124;
        public static int linearLayout2 = 2131362125;
        public static int llTitle = 2131362128;
        public static int lockedImage = 2131362130;
        public static int lockedLayout = 2131362131;
        public static int playPause = 2131362163;
        public static int profileName = 2131362167;
        public static int pumpActivityName = 2131362173;
        public static int pumpAnalyzeText = 2131362174;
        public static int pumpButtonLayout = 2131362175;
        public static int pumpCircle = 2131362176;
        public static int pumpIcon = 2131362177;
        public static int pumpLast = 2131362178;
        public static int pumpLogText = 2131362179;
        public static int pumpTextLayout = 2131362180;
        public static int pumpTile = 2131362181;
        public static int rightChrono = 2131362189;
        public static int rightPlayPause = 2131362190;
        public static int rightSide = 2131362191;
        public static int routines_Layout = 2131362197;
        public static int routines_image = 2131362198;
        public static int saveButton = 2131362200;
        public static int separatedTime = 2131362224;
        public static int simpleChronometer = 2131362229;
        public static int sleepActivityName = 2131362232;
        public static int sleepAnalyzeText = 2131362233;
        public static int sleepButtonLayout = 2131362234;
        public static int sleepCircle = 2131362235;
        public static int sleepIcon = 2131362236;
        public static int sleepLast = 2131362237;
        public static int sleepLogText = 2131362238;
        public static int sleepTextLayout = 2131362239;
        public static int sleepTile = 2131362240;
        public static int startTime = 2131362256;
        public static int time = 2131362296;
        public static int timeInterval = 2131362297;
        public static int tvContent = 2131362312;
        public static int tvContents = 2131362313;
        public static int tvLastLog = 2131362314;
        public static int tvNameAndCub = 2131362315;
        public static int tv_counter = 2131362316;
        public static int tv_counter2 = 2131362317;
        public static int widget_root = 2131362339;
    }

    public static final class layout {
        private layout() {
        }

        public static int bf_widget_layout = 2131558429;
        public static int bottle_widget_layout = 2131558430;
        public static int breastfeed_timer = 2131558631;
        public static int daily_totals_widget_layout = 2131558731;
        public static int diaper_widget_layout = 2131558746;
        public static int duration_timer = 2131558747;
        public static int large_widget_layout = 2131559056;
        public static int listview_item = 2131559057;
        public static int minimized_timer = 2131559058;
        public static int pump_widget_layout = 2131559092;
        public static int routines_widget_layout = 2131559585;
        public static int sleep_widget_layout = 2131559667;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int bottle_widget_preview = 2131689472;
        public static int breastfeed_widget_preview = 2131689473;
        public static int daily_patterns_widget_locked = 2131689474;
        public static int daily_patterns_widget_locked_dark = 2131689475;
        public static int daily_total_widget_locked = 2131689476;
        public static int daily_total_widget_locked_dark = 2131689477;
        public static int daily_totals_widget = 2131689478;
        public static int diaper_widget_preview = 2131689479;
        public static int ic_launcher = 2131689480;
        public static int icon_bottle_widget_test = 2131689481;
        public static int icon_breastfeed_widget_test = 2131689482;
        public static int icon_diaper_widget_test = 2131689483;
        public static int icon_pump_widget_test = 2131689484;
        public static int icon_sleep_widget_test = 2131689485;
        public static int large_widget = 2131689486;
        public static int large_widget_locked = 2131689487;
        public static int large_widget_locked_dark = 2131689488;
        public static int launch_image = 2131689489;
        public static int launcher_icon = 2131689490;
        public static int pause_button = 2131689491;
        public static int play_button = 2131689492;
        public static int premium_logo_dark = 2131689493;
        public static int premium_logo_light = 2131689494;
        public static int pump_widget_preview = 2131689495;
        public static int routines_widget_light = 2131689496;
        public static int sleep_widget_preview = 2131689497;
        public static int small_widget_locked = 2131689498;
        public static int small_widget_locked_dark = 2131689499;
        public static int upgrade_button_small = 2131689500;
    }

    public static final class raw {
        private raw() {
        }

        public static int keep = 2131755013;
        public static int notif_sound = 2131755014;
        public static int reminder_sound = 2131755015;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131820579;
        public static int com_crashlytics_android_build_id = 2131820591;
        public static int default_web_client_id = 2131820637;
        public static int facebook_app_id = 2131820650;
        public static int facebook_client_token = 2131820651;
        public static int fb_login_protocol_scheme = 2131820655;
        public static int firebase_database_url = 2131820664;
        public static int gcm_defaultSenderId = 2131820665;
        public static int google_api_key = 2131820672;
        public static int google_app_id = 2131820673;
        public static int google_crash_reporting_api_key = 2131820674;
        public static int google_storage_bucket = 2131820675;
        public static int project_id = 2131820686;
    }

    public static final class style {
        private style() {
        }

        public static int LaunchTheme = 2131886313;
        public static int NormalTheme = 2131886314;
        public static int Ucrop_CropTheme = 2131886534;
    }

    public static final class xml {
        private xml() {
        }

        public static int bf_widget_provider = 2132017155;
        public static int bottle_widget_provider = 2132017156;
        public static int daily_totals_widget_provider = 2132017158;
        public static int diaper_widget_provider = 2132017159;
        public static int filepaths = 2132017160;
        public static int large_widget_provider = 2132017165;
        public static int provider_paths = 2132017166;
        public static int pump_widget_provider = 2132017167;
        public static int routines_widget_provider = 2132017168;
        public static int sleep_widget_provider = 2132017169;
    }
}
