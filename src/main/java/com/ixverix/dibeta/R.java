package com.ixverix.dibeta;

public final class R {

    private R() {
    }

    public static final class id {
        public static int a11y_expanded_tag = 2131361806;
        public static int app_info_tag = 2131361915;
        public static int app_pos_tag = 2131361916;
        public static int action_expand_ops = 2131361859;
        public static int action_collapse_ops = 2131361853;
        public static int action_app_info = 2131361845;
        public static int action_uninstall = 2131361901;
        public static int action_rename = 2131361898;
        public static int action_share_apk = 2131361899;
        public static int action_export_apk = 2131361860;
        public static int action_export_apks = 2131361861;
        public static int action_copy_package = 2131361857;
        public static int action_more_info = 2131361896;
        public static int action_open_app = 2131361897;
        public static int action_jump_store = 2131361890;
        public static int action_compress_apk = 2131361854;
        public static int action_extract_audio = 2131361862;
        public static int action_history_clear = 2131361888;
        public static int action_history_0 = 2131361873;
        public static int action_history_1 = 2131361874;
        public static int action_history_2 = 2131361880;
        public static int action_history_3 = 2131361881;
        public static int action_history_4 = 2131361882;
        public static int action_history_5 = 2131361883;
        public static int action_history_6 = 2131361884;
        public static int action_history_7 = 2131361885;
        public static int action_history_8 = 2131361886;
        public static int action_history_9 = 2131361887;
        public static int action_history_10 = 2131361875;
        public static int action_history_11 = 2131361876;
        public static int action_history_12 = 2131361877;
        public static int action_history_13 = 2131361878;
        public static int action_history_14 = 2131361879;
        public static int action_foldable_extra_0 = 2131361863;
        public static int action_foldable_extra_1 = 2131361864;
        public static int action_foldable_extra_2 = 2131361865;
        public static int action_foldable_extra_3 = 2131361866;
        public static int action_foldable_extra_4 = 2131361867;
        public static int action_foldable_extra_5 = 2131361868;
        public static int action_foldable_extra_6 = 2131361869;
        public static int action_foldable_extra_7 = 2131361870;
        public static int action_foldable_extra_8 = 2131361871;
        public static int action_foldable_extra_9 = 2131361872;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 2131886108;

        private string() {
        }
    }

    public static final class drawable {
        public static int ic_home = 2131230980;
        public static int ic_log = 2131230989;
        public static int ic_backup = 2131230947;
        public static int ic_file = 2131230975;
        public static int ic_folder = 2131230977;
        public static int ic_uninstall = 2131231043;
        public static int ic_permission = 2131231021;
        public static int ic_update = 2131231045;
        public static int ic_task = 2131231041;
        public static int ic_delete = 2131230963;
        public static int ic_rename = 2131231025;
        public static int ic_copy = 2131230962;
        public static int ic_compare = 2131230960;
        public static int ic_export = 2131230971;
        public static int ic_close = 2131230959;
        public static int ic_arrow_up = 2131230945;
        public static int ic_search = 2131231029;
        public static int ic_settings = 2131231033;
        public static int ic_about = 2131230940;
        public static int ic_app_info = 2131230942;
        public static int ic_package = 2131231018;
        public static int ic_clean = 2131230955;
        public static int ic_check = 2131230954;
        public static int ic_search_bar = 2131231030;
        public static int ic_clear_text = 2131230957;
        public static int ic_more = 2131231006;
        public static int ic_list = 2131230987;
        public static int ic_grid = 2131230978;
        public static int ic_multi_select = 2131231012;
        public static int ic_filter = 2131230976;
        public static int ic_network = 2131231014;
        public static int ic_notification = 2131231015;
        public static int ic_snapshot = 2131231036;
        public static int ic_history = 2131230979;
        public static int ic_eye = 2131230972;
        public static int ic_eye_off = 2131230973;
        public static int ic_favorite = 2131230974;
        public static int ic_save = 2131231028;
        public static int ic_lock = 2131230988;
        public static int ic_unlock = 2131231044;
        public static int ic_restore = 2131231026;
        public static int ic_timer = 2131231042;
        public static int ic_refresh = 2131231024;
        public static int ic_play = 2131231022;
        public static int ic_stop = 2131231038;
        public static int ic_download = 2131230964;
        public static int ic_sun = 2131231040;
        public static int ic_expand_more = 2131230969;
        public static int ic_share = 2131231034;
        public static int ic_ringtone = 2131231027;
        public static int ic_compress = 2131230961;
        public static int ic_audio = 2131230946;
        public static int ic_share_phone = 2131231035;
        public static int ic_open_app = 2131231016;
        public static int ic_storage = 2131231039;
        public static int ic_qr_code = 2131231023;
        public static int ic_key = 2131230982;
        public static int ic_otg = 2131231017;
        public static int ic_moon = 2131230993;
        public static int ic_image = 2131230981;
        public static int ic_music = 2131231013;
        public static int ic_video = 2131231047;
        public static int ic_security = 2131231032;
        public static int ic_lan_transfer = 2131230984;
        public static int ic_encrypt = 2131230967;
        public static int ic_announcement = 2131230941;
        public static int ic_arrow_back = 2131230943;
        public static int ic_drawer = 2131230965;
        public static int ic_edit = 2131230966;
        public static int ic_parse = 2131231019;
        public static int ic_pause = 2131231020;
        public static int ic_sort = 2131231037;
        public static int ic_upload = 2131231046;
        public static int ic_moon_account = 2131230994;
        public static int ic_moon_delete = 2131230995;
        public static int ic_moon_filter = 2131230996;
        public static int ic_moon_folder = 2131230997;
        public static int ic_moon_menu = 2131230998;
        public static int ic_moon_refresh = 2131230999;
        public static int ic_moon_rename = 2131231000;
        public static int ic_moon_search = 2131231001;
        public static int ic_moon_settings = 2131231002;
        public static int ic_moon_share = 2131231003;
        public static int ic_moon_sort = 2131231004;
        public static int ic_moon_update = 2131231005;
        public static int bg_star_moon = 2131230841;
        public static int splash_clean = 2131231184;
        public static int splash_text = 2131231185;
        public static int floating_moon = 2131230939;
        public static int floating_day = 2131230938;
        public static int moon_img_01 = 2131231128;
        public static int moon_img_02 = 2131231129;
        public static int moon_img_03 = 2131231130;
        public static int moon_img_04 = 2131231131;
        public static int drawer_banner = 2131230856;
        public static int donate_wechat = 2131230855;
        public static int ic_launcher_foreground = 2131230986;
        public static int ic_launcher_background = 2131230985;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951627;
        public static int AppTheme_Dark = 2131951628;
        public static int YmAlertDialogDark = 2131953163;
        public static int YmMaterialDialogDark = 2131953166;
        public static int YmDialogButton = 2131953164;
        public static int YmDialogOverlay = 2131953165;

        private style() {
        }
    }

    public static final class raw {
        public static int snd_msg_in = 2131820583;
        public static int snd_msg_out = 2131820584;
        public static int snd_talk_in = 2131820585;
        public static int snd_talk_start = 2131820586;

        private raw() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132082690;
        public static int data_extraction_rules = 2132082689;
        public static int backup_rules = 2132082688;
        public static int updatekit_paths = 2132082697;
        public static int updatekit_network = 2132082696;

        private xml() {
        }
    }
}
