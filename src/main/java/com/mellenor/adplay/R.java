package com.mellenor.adplay;

public final class R {
    private R() {}

    public static final class anim {
        public static int fadein = 2130837504;
        public static int fadeout = 2130837505;

        private anim() {}
    }

    public static final class color {
        public static int colorAccent = 2131034153;
        public static int colorBlack = 2131034154;
        public static int colorBlack2 = 2131034155;
        public static int colorBlue = 2131034156;
        public static int colorDarkBlue = 2131034157;
        public static int colorGrey = 2131034158;
        public static int colorPrimary = 2131034159;
        public static int colorPrimaryDark = 2131034160;
        public static int colorRed = 2131034161;
        public static int colorRed2 = 2131034162;
        public static int colorWhite = 2131034163;
        public static int ic_launcher_background = 2131034176;

        private color() {}
    }

    public static final class drawable {
        public static int app_icon = 2131165263;
        public static int app_loading_background = 2131165264;
        public static int bg_web_loading = 2131165265;
        public static int button_display_code_submit = 2131165274;
        public static int button_display_code_submit_onfocus = 2131165275;
        public static int button_navigation = 2131165276;
        public static int button_navigation_cancle = 2131165277;
        public static int button_navigation_touping = 2131165278;
        public static int edittext_border = 2131165279;
        public static int icon_loading1 = 2131165284;
        public static int login_bg = 2131165285;
        public static int login_title = 2131165286;
        public static int panel_bottom_round_border = 2131165299;
        public static int panel_bottom_round_border2 = 2131165300;
        public static int touping_logo = 2131165304;
        public static int touping_qrcode = 2131165305;
        public static int zhishang_logo = 2131165306;
        public static int mellenor_logo = 2131165307;
        public static int mellenor_qrcode = 2131165308;

        private drawable() {}
    }

    public static final class id {
        public static int agentImageQrcode = 2131230783;
        public static int aliCoverImage = 2131230780;
        public static int aliVideoView = 2131230781;
        public static int aliplayerSurfaceView = 2131230782;
        public static int aspect_fit_parent = 2131230784;
        public static int bottomLayout = 2131230789;
        public static int btnCfgBack = 2131230790;
        public static int btnCfgImage1 = 2131230791;
        public static int btnCfgImage2 = 2131230792;
        public static int btnCfgPlayer1 = 2131230793;
        public static int btnCfgPlayer2 = 2131230794;
        public static int btnCfgTime1 = 2131230795;
        public static int btnCfgTime2 = 2131230796;
        public static int btnCfgUnbind = 2131230797;
        public static int btnCfgVideo1 = 2131230798;
        public static int btnCfgVideo2 = 2131230799;
        public static int btnChannelMellenor = 2131230785;
        public static int btnChannelTouping = 2131230800;
        public static int btnCode1 = 2131230801;
        public static int btnCode2 = 2131230802;
        public static int btnCode3 = 2131230803;
        public static int btnCode4 = 2131230804;
        public static int btnCode5 = 2131230805;
        public static int btnCode6 = 2131230806;
        public static int btnCode7 = 2131230807;
        public static int btnCode8 = 2131230808;
        public static int btnCode9 = 2131230809;
        public static int btnDisplayCodeClear = 2131230810;
        public static int btnDisplayCodeSubmit = 2131230811;
        public static int btnKefu = 2131230812;
        public static int btnLoginByDeviceCode = 2131230813;
        public static int btnLoginByDisplayCode = 2131230814;
        public static int btnLoginByQrcode = 2131230815;
        public static int container = 2131230816;
        public static int fileLoadingView = 2131230834;
        public static int fileView = 2131230835;
        public static int floatImageView = 2131230836;
        public static int fullscreenContainer = 2131230839;
        public static int imageFloat = 2131230848;
        public static int imageFragmentView = 2131230849;
        public static int imageQrcode = 2131230850;
        public static int imageView = 2131230851;
        public static int imageViewFinclip = 2131230852;
        public static int imgLaunchAd = 2131230853;
        public static int imgLoadingTouping = 2131230854;
        public static int imgLoadingZisson = 2131230855;
        public static int input_options_basic = 2131230857;
        public static int input_options_bottom_type = 2131230858;
        public static int input_options_color_blue = 2131230859;
        public static int input_options_color_brown = 2131230860;
        public static int input_options_color_current = 2131230861;
        public static int input_options_color_drak_blue = 2131230862;
        public static int input_options_color_green = 2131230863;
        public static int input_options_color_group = 2131230864;
        public static int input_options_color_light_green = 2131230865;
        public static int input_options_color_lite_blue = 2131230866;
        public static int input_options_color_more_icon = 2131230867;
        public static int input_options_color_orange = 2131230868;
        public static int input_options_color_pink = 2131230869;
        public static int input_options_color_purple = 2131230870;
        public static int input_options_color_red = 2131230871;
        public static int input_options_color_white = 2131230872;
        public static int input_options_color_yellow = 2131230873;
        public static int input_options_group_textsize = 2131230874;
        public static int input_options_group_type = 2131230875;
        public static int input_options_medium_textsize = 2131230876;
        public static int input_options_more = 2131230877;
        public static int input_options_rl_type = 2131230878;
        public static int input_options_small_textsize = 2131230879;
        public static int input_options_top_type = 2131230880;
        public static int launchAdContainer = 2131230883;
        public static int launchContainer = 2131230884;
        public static int liveContainer = 2131230889;
        public static int loadingView = 2131230890;
        public static int loginContainer = 2131230891;
        public static int loginDeviceCode = 2131230892;
        public static int loginDisplayCode = 2131230893;
        public static int loginQrcode = 2131230894;
        public static int mainRecyclerView = 2131230895;
        public static int marqueeTextView = 2131230896;
        public static int menuBtnCancle = 2131230897;
        public static int menuBtnConfig = 2131230898;
        public static int menuBtnExit = 2131230899;
        public static int menuTxtVersion = 2131230900;
        public static int playContainer = 2131230913;
        public static int playInfoContainer = 2131230914;
        public static int rvImageView = 2131230920;
        public static int spMasterImageView = 2131230940;
        public static int spMasterPlayer = 2131230941;
        public static int spMasterTxVideoView = 2131230942;
        public static int spSlaveImageView = 2131230943;
        public static int spSlavePlayer = 2131230944;
        public static int spSlaveTxVideoView = 2131230945;
        public static int syncInfoOverlay = 2131230954;
        public static int syncInfoText = 2131230955;
        public static int syncRoleText = 2131230956;
        public static int synplayMainText = 2131230957;
        public static int synplayTextInfo = 2131230958;
        public static int sysWebview = 2131230959;
        public static int textMarquee = 2131230976;
        public static int tv_error_log = 2131230988;
        public static int txCoverImage = 2131230989;
        public static int txVideoView = 2131230990;
        public static int txtAgentClientVersion = 2131230977;
        public static int txtAppNotice = 2131230991;
        public static int txtBeian = 2131230992;
        public static int txtCfgImage = 2131230993;
        public static int txtCfgPlayer = 2131230994;
        public static int txtCfgTime = 2131230995;
        public static int txtCfgVideo = 2131230996;
        public static int txtClientVersion = 2131230997;
        public static int txtDeviceCode = 2131230998;
        public static int txtDeviceUniqueId = 2131230999;
        public static int txtDisplayCode = 2131231000;
        public static int txtHardwareNumber = 2131230978;
        public static int txtLaunch = 2131231001;
        public static int txtLaunchFinclip = 2131231002;
        public static int txtLoading = 2131231003;
        public static int txtPlayInfo = 2131231004;
        public static int txtPolicy = 2131231005;
        public static int txtToupingHardwareNumber = 2131230979;
        public static int videoFragmentView = 2131231010;
        public static int webContainer = 2131231015;
        public static int webLoadingImage = 2131231006;
        public static int webLoadingProgress = 2131231016;
        public static int webLoadingTip = 2131231017;
        public static int webRotateContainer = 2131231018;
        public static int window_float = 2131231019;
        public static int window_marquee = 2131231020;
        public static int window_menu = 2131231021;
        public static int window_syncplay_info = 2131231022;
        public static int x5WebView = 2131231023;
        public static int zplayerView = 2131231025;

        private id() {}
    }

    public static final class layout {
        public static int activity_config = 2131427356;
        public static int activity_error_detail = 2131427357;
        public static int activity_launch = 2131427358;
        public static int activity_live = 2131427359;
        public static int activity_login_agent = 2131427369;
        public static int activity_login_mellenor = 2131427360;
        public static int activity_login_mellenor_land = 2131427361;
        public static int activity_login_mellenor_old = 2131427362;
        public static int activity_login_touping = 2131427377;
        public static int activity_main = 2131427378;
        public static int activity_permission = 2131427363;
        public static int activity_play = 2131427364;
        public static int activity_policy = 2131427365;
        public static int activity_syncplay_master = 2131427366;
        public static int activity_syncplay_slave = 2131427367;
        public static int activity_web = 2131427368;
        public static int fragment_file = 2131427370;
        public static int fragment_image = 2131427371;
        public static int fragment_live = 2131427372;
        public static int fragment_loading = 2131427373;
        public static int fragment_sysweb = 2131427374;
        public static int fragment_video = 2131427375;
        public static int fragment_video_alipayer = 2131427376;
        public static int fragment_web = 2131427379;
        public static int view_item_image = 2131427388;
        public static int view_item_video_ali = 2131427389;
        public static int view_item_video_tx = 2131427390;
        public static int window_applet_loading = 2131427391;
        public static int window_float = 2131427392;
        public static int window_marquee = 2131427393;
        public static int window_menu = 2131427394;
        public static int window_syncplay_info = 2131427395;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558451;
        public static int btn_channel_touping = 2131558453;
        public static int btn_channel_mellenor = 2131558454;
        public static int btn_kefu = 2131558455;
        public static int btn_policy = 2131558456;
        public static int loading = 2131558462;
        public static int login_bind_devicecode = 2131558463;
        public static int login_bind_displaycode = 2131558464;
        public static int login_bind_qrcode = 2131558465;
        public static int login_channel_qrcode = 2131558466;
        public static int menu_cancle = 2131558468;
        public static int menu_change = 2131558469;
        public static int menu_exit = 2131558470;
        public static int menu_kefu = 2131558471;
        public static int menu_next = 2131558472;
        public static int menu_ok = 2131558473;
        public static int menu_os_not_support = 2131558474;
        public static int menu_prompt = 2131558475;
        public static int menu_setting = 2131558476;
        public static int menu_unbind = 2131558477;
        public static int menu_unbind_confirm = 2131558478;
        public static int menu_unbind_error = 2131558479;
        public static int setting_button_plus = 2131558502;
        public static int setting_button_reset = 2131558503;
        public static int setting_button_save = 2131558504;
        public static int setting_button_sub = 2131558505;
        public static int setting_display = 2131558506;
        public static int setting_display_orientation = 2131558507;
        public static int setting_float = 2131558508;
        public static int setting_float_size = 2131558509;
        public static int setting_marquee = 2131558510;
        public static int setting_marquee_size = 2131558511;
        public static int setting_marquee_space = 2131558512;
        public static int setting_marquee_speed = 2131558513;
        public static int setting_text = 2131558514;
        public static int x5_loading = 2131558526;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_WithBackGround = 2131623942;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131755008;

        private xml() {}
    }
}
