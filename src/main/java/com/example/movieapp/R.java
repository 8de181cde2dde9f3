package com.example.movieapp;

public final class R {

    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_downloaded = 0x7f0d001c;
        public static int activity_iptv = 0x7f0d001d;
        public static int activity_login = 0x7f0d001e;
        public static int activity_main = 0x7f0d001f;
        public static int activity_movie_detail = 0x7f0d0020;
        public static int activity_player = 0x7f0d0021;
        public static int activity_register = 0x7f0d0022;
        public static int activity_subscribe = 0x7f0d0023;
        public static int item_channel = 0x7f0d003e;
        public static int item_downloaded = 0x7f0d003f;
        public static int item_episode = 0x7f0d0040;
        public static int item_movie = 0x7f0d0041;
        public static int item_package = 0x7f0d0042;
        public static int item_season_header = 0x7f0d0043;
        public static int item_series_group = 0x7f0d0044;
        public static int item_series_poster = 0x7f0d0045;
        public static int item_series_title = 0x7f0d0046;
        public static int overlay_series_browser = 0x7f0d0089;
    }

    public static final class color {
        private color() {}
        public static int black = 0x7f060021;
        public static int white = 0x7f0602fc;
    }

    public static final class drawable {
        private drawable() {}
        public static int app_icon = 0x7f080078;
        public static int badge_series = 0x7f08007b;
        public static int bg_exo_btn_selector = 0x7f08007c;
        public static int bg_item_selector = 0x7f08007d;
        public static int bg_package_item = 0x7f08007e;
        public static int bg_settings_item = 0x7f08007f;
        public static int gradient_bottom = 0x7f0800f1;
        public static int ic_launcher_background = 0x7f0800fc;
        public static int ic_launcher_foreground = 0x7f0800fd;
        public static int logo_movierakyat = 0x7f080106;
        public static int tv_banner = 0x7f080152;
    }

    public static final class id {
        private id() {}
        public static int bottomBar = 0x7f0a0061;
        public static int btnCategoryAudio = 0x7f0a0066;
        public static int btnCategoryResolution = 0x7f0a0067;
        public static int btnCategorySubtitle = 0x7f0a0068;
        public static int btnCheckAgain = 0x7f0a0069;
        public static int btnDetailPlay = 0x7f0a006a;
        public static int btnDownload = 0x7f0a006b;
        public static int btnDownloaded = 0x7f0a006c;
        public static int btnEpg = 0x7f0a006d;
        public static int btnEpgClose = 0x7f0a006e;
        public static int btnFavourite = 0x7f0a006f;
        public static int btnGoRegister = 0x7f0a0070;
        public static int btnHeroPlay = 0x7f0a0071;
        public static int btnIptv = 0x7f0a0072;
        public static int btnLogin = 0x7f0a0073;
        public static int btnLogout = 0x7f0a0074;
        public static int btnOptionsBack = 0x7f0a0075;
        public static int btnPlayNow = 0x7f0a0076;
        public static int btnRegister = 0x7f0a0077;
        public static int btnSearch = 0x7f0a0078;
        public static int btnSearchClear = 0x7f0a0079;
        public static int btnTabLive = 0x7f0a007a;
        public static int btnTabRadio = 0x7f0a007b;
        public static int btnTabSeries = 0x7f0a007c;
        public static int btnTabVod = 0x7f0a007d;
        public static int btnTrackSelector = 0x7f0a007e;
        public static int channelOsd = 0x7f0a008d;
        public static int dividerSubtitle = 0x7f0a00bd;
        public static int drawerGroupTabsLayout = 0x7f0a00c6;
        public static int drawerLayout = 0x7f0a00c7;
        public static int drawerRecycler = 0x7f0a00c8;
        public static int epgOverlay = 0x7f0a00d7;
        public static int epgProgramList = 0x7f0a00d8;
        public static int epgScrollView = 0x7f0a00d9;
        public static int etConfirmPassword = 0x7f0a00da;
        public static int etEmail = 0x7f0a00db;
        public static int etIptvSearch = 0x7f0a00dc;
        public static int etName = 0x7f0a00dd;
        public static int etPassword = 0x7f0a00de;
        public static int etSearch = 0x7f0a00df;
        public static int etSeriesSearch = 0x7f0a00e0;
        public static int imgChannelLogo = 0x7f0a013f;
        public static int imgDetailBg = 0x7f0a0140;
        public static int imgDetailPoster = 0x7f0a0141;
        public static int imgEpThumb = 0x7f0a0142;
        public static int imgHero = 0x7f0a0143;
        public static int imgPoster = 0x7f0a0144;
        public static int imgSeriesPoster = 0x7f0a0145;
        public static int imgSeriesThumb = 0x7f0a0146;
        public static int infoPanelLayout = 0x7f0a014b;
        public static int iptvPlayerView = 0x7f0a014e;
        public static int layoutEpisodes = 0x7f0a0156;
        public static int llAudioTracks = 0x7f0a0160;
        public static int llResolutionTracks = 0x7f0a0161;
        public static int loginCard = 0x7f0a0162;
        public static int mainScrollView = 0x7f0a0164;
        public static int playerView = 0x7f0a01d5;
        public static int progressBar = 0x7f0a01da;
        public static int progressDownload = 0x7f0a01db;
        public static int progressEpisodes = 0x7f0a01dc;
        public static int progressIptv = 0x7f0a01dd;
        public static int recyclerDownloaded = 0x7f0a01e3;
        public static int recyclerSeriesGrid = 0x7f0a01e4;
        public static int recyclerSeriesGroups = 0x7f0a01e5;
        public static int recyclerView = 0x7f0a01e6;
        public static int registerCard = 0x7f0a01e7;
        public static int rvEpisodes = 0x7f0a01f0;
        public static int rvPackages = 0x7f0a01f1;
        public static int searchLayout = 0x7f0a01fc;
        public static int seriesBrowserOverlay = 0x7f0a020a;
        public static int settingsPanel = 0x7f0a020b;
        public static int speed050 = 0x7f0a021d;
        public static int speed075 = 0x7f0a021e;
        public static int speed125 = 0x7f0a021f;
        public static int speed150 = 0x7f0a0220;
        public static int speed200 = 0x7f0a0221;
        public static int speedNormal = 0x7f0a0222;
        public static int subtitleToggle = 0x7f0a0239;
        public static int trackCategoryOverlay = 0x7f0a0263;
        public static int trackOptionsList = 0x7f0a0264;
        public static int trackOptionsOverlay = 0x7f0a0265;
        public static int tvAppVersion = 0x7f0a026e;
        public static int tvChannelGroup = 0x7f0a026f;
        public static int tvChannelName = 0x7f0a0270;
        public static int tvChannelNumber = 0x7f0a0271;
        public static int tvDetailDesc = 0x7f0a0272;
        public static int tvDetailInfo = 0x7f0a0273;
        public static int tvDetailTitle = 0x7f0a0274;
        public static int tvDownloadStatus = 0x7f0a0275;
        public static int tvDownloadedSize = 0x7f0a0276;
        public static int tvDownloadedTitle = 0x7f0a0277;
        public static int tvDrawerChannelCount = 0x7f0a0278;
        public static int tvDrawerTitle = 0x7f0a0279;
        public static int tvEmpty = 0x7f0a027a;
        public static int tvEpBadge = 0x7f0a027b;
        public static int tvEpDesc = 0x7f0a027c;
        public static int tvEpTitle = 0x7f0a027d;
        public static int tvEpgChannelName = 0x7f0a027e;
        public static int tvEpisodeCount = 0x7f0a027f;
        public static int tvEpsBadge = 0x7f0a0280;
        public static int tvFavBadge = 0x7f0a0281;
        public static int tvGroupName = 0x7f0a0282;
        public static int tvHeroDesc = 0x7f0a0283;
        public static int tvHeroInfo = 0x7f0a0284;
        public static int tvHeroTitle = 0x7f0a0285;
        public static int tvInfoChannelName = 0x7f0a0286;
        public static int tvInfoGroup = 0x7f0a0287;
        public static int tvIptvSearchClear = 0x7f0a0288;
        public static int tvLiveBadge = 0x7f0a0289;
        public static int tvLiveItem = 0x7f0a028a;
        public static int tvLoading = 0x7f0a028b;
        public static int tvMovieTitle = 0x7f0a028c;
        public static int tvMovieYear = 0x7f0a028d;
        public static int tvNowPlaying = 0x7f0a028e;
        public static int tvNowPlayingBadge = 0x7f0a028f;
        public static int tvOptionsTitle = 0x7f0a0290;
        public static int tvOsdChannelName = 0x7f0a0291;
        public static int tvPackageName = 0x7f0a0292;
        public static int tvPackagePrice = 0x7f0a0293;
        public static int tvSeasonHeader = 0x7f0a0294;
        public static int tvSelectHint = 0x7f0a0295;
        public static int tvSeriesBadge = 0x7f0a0296;
        public static int tvSeriesPosterTitle = 0x7f0a0297;
        public static int tvSeriesSearchClear = 0x7f0a0298;
        public static int tvSeriesTitle = 0x7f0a0299;
        public static int tvSubtitleHeader = 0x7f0a029a;
        public static int tvTitle = 0x7f0a029b;
        public static int tvUserInfo = 0x7f0a029c;
        public static int typeTabsLayout = 0x7f0a029d;
        public static int viewNowPlayingBar = 0x7f0a02a5;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f12001c;
        public static int gcm_defaultSenderId = 0x7f12007c;
        public static int google_api_key = 0x7f12007d;
        public static int google_app_id = 0x7f12007e;
        public static int google_crash_reporting_api_key = 0x7f12007f;
        public static int google_storage_bucket = 0x7f120080;
        public static int project_id = 0x7f1200ed;
    }

    public static final class style {
        private style() {}
        public static int Base_Theme_MovieApp = 0x7f130078;
        public static int Theme_MovieApp = 0x7f130297;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f150000;
        public static int data_extraction_rules = 0x7f150001;
        public static int file_provider_paths = 0x7f150002;
    }
}
