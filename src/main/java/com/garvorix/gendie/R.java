package com.garvorix.gendie;

public final class R {
    public static final class color {
        public static int black = 2131034145;
        public static int button_correct = 2131034152;
        public static int button_default = 2131034153;
        public static int button_incorrect = 2131034154;
        public static int french_blue = 2131034209;
        public static int gendie_launcher_background = 2131034210;
        public static int german_black = 2131034211;
        public static int hebrew_blue = 2131034212;
        public static int polish_red = 2131035042;
        public static int russian_blue = 2131035053;
        public static int synth_bg = 2131035064;
        public static int synth_cyan = 2131035065;
        public static int synth_pink = 2131035066;
        public static int synth_surface = 2131035067;
        public static int synth_yellow = 2131035068;
        public static int white = 2131035073;
        private color() {}
    }

    public static final class drawable {
        public static int bg_streak_popup = 2131165305;
        public static int ic_globe = 2131165330;
        public static int ic_info = 2131165331;
        public static int ic_stat_name = 2131165342;
        public static int logo_transparent = 2131165343;
        private drawable() {}
    }

    public static final class id {
        public static int btnBackupData = 2131230823;
        public static int btnCloseSocials = 2131230824;
        public static int btnCloseTutorial = 2131230825;
        public static int btnDelete = 2131230826;
        public static int btnDownloadAction = 2131230827;
        public static int btnDownloadAudio = 2131230828;
        public static int btnImportData = 2131230829;
        public static int btnLearnNewCards = 2131230830;
        public static int btnLicenses = 2131230831;
        public static int btnPickTime = 2131230832;
        public static int btnPrivacyPolicy = 2131230833;
        public static int btnReminderSettings = 2131230834;
        public static int btnReviewCurrentCards = 2131230835;
        public static int btnRewatchTutorial = 2131230836;
        public static int btnSettings = 2131230837;
        public static int btnSocials = 2131230838;
        public static int btnStart = 2131230839;
        public static int btnStats = 2131230840;
        public static int btnSwitchLanguage = 2131230841;
        public static int btnTutorialInfo = 2131230842;
        public static int btnTypes = 2131230843;
        public static int btnTypesTutorial = 2131230844;
        public static int cbAudioUseLL = 2131230849;
        public static int cbAudioUseTTS = 2131230850;
        public static int cbEnableAudio = 2131230851;
        public static int cbEnableTutorial = 2131230852;
        public static int cbObscureSentences = 2131230853;
        public static int cbShowExamplesEn = 2131230854;
        public static int cbShowExamplesFr = 2131230855;
        public static int cbShowStreakPopup = 2131230856;
        public static int cbShowTranslation = 2131230857;
        public static int cbUseIndefinite = 2131230858;
        public static int dayToggleGroup = 2131230896;
        public static int etLearnThreshold = 2131230940;
        public static int etReviewThreshold = 2131230941;
        public static int genderButtonContainer = 2131230962;
        public static int ivAppLogo = 2131230997;
        public static int languageStrip = 2131231001;
        public static int llLevelsContainer = 2131231011;
        public static int progressBar = 2131231130;
        public static int progressCompletion = 2131231131;
        public static int progressLevel = 2131231132;
        public static int progressMastery = 2131231133;
        public static int rbDark = 2131231138;
        public static int rbLight = 2131231139;
        public static int rgTheme = 2131231144;
        public static int rootLayout = 2131231149;
        public static int rootStatsLayout = 2131231150;
        public static int rootTypesList = 2131231151;
        public static int sessionProgress = 2131231177;
        public static int settingsScrollView = 2131231178;
        public static int sliderFlashDelay = 2131231189;
        public static int switchEnableReminders = 2131231219;
        public static int tbFri = 2131231236;
        public static int tbMon = 2131231237;
        public static int tbSat = 2131231238;
        public static int tbSun = 2131231239;
        public static int tbThu = 2131231240;
        public static int tbTue = 2131231241;
        public static int tbWed = 2131231242;
        public static int tvCardsPerDay = 2131231279;
        public static int tvCompletion = 2131231280;
        public static int tvCurrentLanguage = 2131231281;
        public static int tvDescription = 2131231282;
        public static int tvDiscordLink = 2131231283;
        public static int tvExampleEn = 2131231284;
        public static int tvExamplePl = 2131231285;
        public static int tvFlashDelayLabel = 2131231286;
        public static int tvLearned = 2131231287;
        public static int tvLevelDesc = 2131231288;
        public static int tvLevelTitle = 2131231289;
        public static int tvLicenses = 2131231290;
        public static int tvMastery = 2131231291;
        public static int tvNewCardsCount = 2131231292;
        public static int tvProgressPercent = 2131231293;
        public static int tvReviewCardsCount = 2131231294;
        public static int tvSelectedTime = 2131231295;
        public static int tvStatsTitle = 2131231296;
        public static int tvStatsTotalScore = 2131231297;
        public static int tvStreak = 2131231298;
        public static int tvStreakPopup = 2131231299;
        public static int tvTitle = 2131231300;
        public static int tvTotalAnswers = 2131231301;
        public static int tvTotalScore = 2131231302;
        public static int tvTranslation = 2131231303;
        public static int tvTutorialLink = 2131231304;
        public static int tvWord = 2131231305;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_pattern_practice = 2131427357;
        public static int activity_reminder_settings = 2131427358;
        public static int activity_session = 2131427359;
        public static int activity_settings = 2131427360;
        public static int activity_start = 2131427361;
        public static int activity_statistics = 2131427362;
        public static int activity_types_list = 2131427363;
        public static int dialog_audio_download = 2131427380;
        public static int dialog_licenses = 2131427381;
        public static int dialog_socials = 2131427382;
        public static int dialog_tutorial_popup = 2131427383;
        public static int item_type_level = 2131427386;
        private layout() {}
    }

    public static final class mipmap {
        public static int gendie_launcher = 2131558400;
        public static int gendie_launcher_foreground = 2131558401;
        public static int gendie_launcher_round = 2131558402;
        private mipmap() {}
    }

    public static final class raw {
        public static int dataset_french = 2131689472;
        public static int dataset_german = 2131689473;
        public static int dataset_hebrew = 2131689474;
        public static int dataset_polish = 2131689475;
        public static int dataset_russian = 2131689476;

        public static int licenses = 2131689477;

        public static int privacy_policy = 2131689478;

        public static int tutorial_link = 2131689479;
        public static int tutorial_notifications = 2131689480;
        public static int tutorial_session = 2131689481;
        public static int tutorial_settings = 2131689482;
        public static int tutorial_start = 2131689483;
        public static int tutorial_stats = 2131689484;
        public static int tutorial_types = 2131689485;

        public static int types_metadata_de = 2131689486;
        public static int types_metadata_fr = 2131689487;
        public static int types_metadata_he = 2131689488;
        public static int types_metadata_pl = 2131689489;
        public static int types_metadata_ru = 2131689490;
        private raw() {}
    }

    public static final class string {
        public static int Default_Mastery_Threshold = 2131755008;
        public static int app_name = 2131755037;
        public static int attribution_info = 2131755039;
        public static int audio_download = 2131755040;
        public static int audio_installed_success = 2131755041;
        public static int audio_updated_success = 2131755042;
        public static int backup_data = 2131755044;
        public static int click_download_audio = 2131755061;
        public static int close = 2131755062;
        public static int could_not_open_link = 2131755065;
        public static int current_language = 2131755066;
        public static int default_learn_threshold = 2131755068;
        public static int default_nil_value = 2131755069;
        public static int default_review_threshold = 2131755071;
        public static int delete = 2131755072;
        public static int discord_invite_link = 2131755073;
        public static int download = 2131755074;
        public static int download_audio_pack = 2131755075;
        public static int enable_audio = 2131755077;
        public static int export_data = 2131755080;
        public static int finished_set = 2131755084;
        public static int friday_short = 2131755085;
        public static int import_confirm_msg = 2131755088;
        public static int import_confirm_title = 2131755089;
        public static int import_data = 2131755090;
        public static int import_data_button = 2131755091;
        public static int import_dialog_msg = 2131755092;
        public static int import_dialog_title = 2131755093;
        public static int import_error_empty = 2131755094;
        public static int import_error_invalid = 2131755095;
        public static int import_error_lang_mismatch = 2131755096;
        public static int import_process = 2131755097;
        public static int import_success = 2131755098;
        public static int join_discord_text = 2131755102;
        public static int la = 2131755103;
        public static int le = 2131755104;
        public static int level_completed = 2131755105;
        public static int link_copied = 2131755106;
        public static int loading_link = 2131755107;
        public static int main_settings = 2131755191;
        public static int main_start = 2131755192;
        public static int main_statistics = 2131755193;
        public static int main_types = 2131755194;
        public static int monday_short = 2131755217;
        public static int nil_percent = 2131755287;
        public static int noun_types = 2131755289;
        public static int obscure_gender_in_sentences = 2131755290;
        public static int paste_here = 2131755292;
        public static int privacy_policy = 2131755297;
        public static int re_watch_tutorial = 2131755300;
        public static int reminder_enable = 2131755301;
        public static int reminder_frequency = 2131755302;
        public static int reminder_pick_time = 2131755303;
        public static int reminder_select_days = 2131755304;
        public static int reminder_settings_title = 2131755305;
        public static int reminder_time_format = 2131755306;
        public static int reminder_time_format_default = 2131755307;
        public static int reminders_scheduled = 2131755308;
        public static int saturday_short = 2131755309;
        public static int score_value = 2131755310;
        public static int session_intro_title = 2131755316;
        public static int session_learn_new_cards = 2131755317;
        public static int session_new_cards_count = 2131755318;
        public static int session_review_cards_count = 2131755319;
        public static int session_review_current_cards = 2131755320;
        public static int settings_app_theme = 2131755321;
        public static int settings_audio = 2131755322;
        public static int settings_dark = 2131755323;
        public static int settings_en_example = 2131755324;
        public static int settings_example = 2131755325;
        public static int settings_feedback_delay = 2131755326;
        public static int settings_learn_threshold = 2131755327;
        public static int settings_licenses = 2131755328;
        public static int settings_light = 2131755329;
        public static int settings_reminders = 2131755330;
        public static int settings_review_threshold = 2131755331;
        public static int settings_system = 2131755332;
        public static int settings_threshold = 2131755333;
        public static int settings_translation = 2131755334;
        public static int settings_tutorial_toggle = 2131755335;
        public static int settings_use_indefinite = 2131755336;
        public static int show_streak_pop_ups = 2131755337;
        public static int socials = 2131755341;
        public static int socials_message = 2131755342;
        public static int stat_answers = 2131755343;
        public static int stat_answers_placeholder = 2131755344;
        public static int stat_completion = 2131755345;
        public static int stat_completion_placeholder = 2131755346;
        public static int stat_cpd = 2131755347;
        public static int stat_cpd_placeholder = 2131755348;
        public static int stat_cpm = 2131755349;
        public static int stat_cpm_placeholder = 2131755350;
        public static int stat_learned = 2131755351;
        public static int stat_learned_placeholder = 2131755352;
        public static int stat_mastery = 2131755353;
        public static int stat_mastery_placeholder = 2131755354;
        public static int stat_streak = 2131755355;
        public static int stat_streak_placeholder = 2131755356;
        public static int sunday_short = 2131755361;
        public static int switch_language = 2131755362;
        public static int switch_to_lang = 2131755364;
        public static int tap_to_open_hold_to_copy = 2131755366;
        public static int thursday_short = 2131755368;
        public static int total_score = 2131755371;
        public static int tuesday_short = 2131755372;
        public static int tutorial = 2131755373;
        public static int tutorial_info_cd = 2131755374;
        public static int use_recorded_audio = 2131755375;
        public static int use_text_to_speech_tts = 2131755376;
        public static int watch_the_tutorial = 2131755377;
        public static int wednesday_short = 2131755378;
        public static int welcome = 2131755379;
        private string() {}
    }

    public static final class style {
        public static int Theme_gendie = 2131821244;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        private xml() {}
    }

    private R() {}
}
