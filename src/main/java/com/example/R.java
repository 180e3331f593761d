package com.example;

public final class R {
    private R() {}
    public static final class color {
        public static int black = 2131099682;
        public static int purple_200 = 2131099785;
        public static int purple_500 = 2131099786;
        public static int purple_700 = 2131099787;
        public static int teal_200 = 2131099800;
        public static int teal_700 = 2131099801;
        public static int white = 2131099806;
        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_background = 2131230874;
        public static int ic_launcher_foreground = 2131230875;
        public static int ic_valhalla_conduit = 2131230901;
        public static int ic_valhalla_nexus = 2131230902;
        public static int img_citadel_banner = 2131230879;
        public static int img_radio_valhalla = 2131230880;
        public static int valhalla_glyph = 2131230903;
        public static int valhalla_icon_art = 2131230896;
        public static int widget_glass_bg = 2131230897;
        public static int widget_pill_amber = 2131230898;
        public static int widget_pill_cyan = 2131230899;
        public static int widget_tile_bg = 2131230900;
        private drawable() {}
    }
    public static final class font {
        public static int inter = 2131296256;
        public static int jetbrains_mono = 2131296257;
        public static int outfit = 2131296259;
        public static int space_grotesk = 2131296258;
        private font() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 2131755038;
        public static int appcheck_debug_token = 2131755039;
        public static int cd_placeholder_vyoos_content_thumbnail = 2131755212;
        public static int citadel_capture = 2131755236;
        public static int citadel_connector_suite = 2131755233;
        public static int citadel_defense_scan = 2131755232;
        public static int citadel_refresh_weather = 2131755230;
        public static int citadel_social_broadcast = 2131755235;
        public static int citadel_social_sync = 2131755234;
        public static int citadel_subtitle = 2131755048;
        public static int citadel_tagline = 2131755049;
        public static int citadel_use_location = 2131755231;
        public static int compliance_notice = 2131755070;
        public static int default_web_client_id = 2131755076;
        public static int exec_adoption_audit = 2131755246;
        public static int exec_build_dataset = 2131755242;
        public static int exec_dispatch_trainer = 2131755244;
        public static int exec_export_jsonl = 2131755243;
        public static int exec_profit_audit = 2131755245;
        public static int exec_replace_key = 2131755239;
        public static int exec_rotate_key = 2131755240;
        public static int exec_send_request = 2131755241;
        public static int exec_store_key = 2131755238;
        public static int exec_title = 2131755237;
        public static int firestore_database_id = 2131755088;
        public static int gcm_defaultSenderId = 2131755089;
        public static int google_api_key = 2131755096;
        public static int google_app_id = 2131755097;
        public static int google_crash_reporting_api_key = 2131755098;
        public static int google_storage_bucket = 2131755099;
        public static int loki_inspect = 2131755228;
        public static int loki_refresh_signals = 2131755229;
        public static int loki_search = 2131755227;
        public static int loki_tab_search = 2131755226;
        public static int loki_tab_signals = 2131755225;
        public static int loki_title = 2131755224;
        public static int nav_citadel = 2131755159;
        public static int nav_exec = 2131755160;
        public static int nav_feed = 2131755161;
        public static int nav_loki = 2131755162;
        public static int nav_nodes = 2131755163;
        public static int nav_odin = 2131755164;
        public static int nav_radio = 2131755165;
        public static int nav_solana = 2131755166;
        public static int nav_space = 2131755167;
        public static int nav_vault = 2131755168;
        public static int nav_vyoos = 2131755169;
        public static int nav_walk = 2131755170;
        public static int nav_zk_dag = 2131755171;
        public static int nodes_add_endpoint = 2131755173;
        public static int nodes_probe_all = 2131755174;
        public static int nodes_title = 2131755175;
        public static int odin_command_placeholder = 2131755177;
        public static int odin_welcome = 2131755178;
        public static int open_web_citadel = 2131755179;
        public static int project_id = 2131755180;
        public static int radio_add_station = 2131755181;
        public static int radio_title = 2131755182;
        public static int recaptcha_site_key = 2131755185;
        public static int sign_in_google = 2131755188;
        public static int sign_in_hint = 2131755189;
        public static int sign_out = 2131755190;
        public static int space_boost_probe = 2131755214;
        public static int space_satellite_probe = 2131755216;
        public static int space_switch_lane = 2131755215;
        public static int space_title = 2131755213;
        public static int solana_create_wallet = 2131755222;
        public static int solana_send = 2131755223;
        public static int solana_title = 2131755221;
        public static int support_contact = 2131755195;
        public static int vault_new_note = 2131755201;
        public static int vault_title = 2131755202;
        public static int widget_description = 2131755203;
        public static int widget_name = 2131755204;
        public static int zk_run_dag = 2131755218;
        public static int zk_save_trace = 2131755220;
        public static int zk_title = 2131755217;
        public static int zk_verify = 2131755219;
        public static int xonk_title = 2131755247;
        public static int xonk_stop = 2131755248;
        public static int xonk_resume = 2131755249;
        public static int xonk_buy = 2131755250;
        private string() {}
    }
    public static final class style {
        public static int Theme_MyApplication = 2131820853;
        private style() {}
    }
    public static final class xml {
        public static int automotive_app_desc = 2131951616;
        public static int backup_rules = 2131951617;
        public static int data_extraction_rules = 2131951619;
        public static int network_security_config = 2131951621;
        public static int valhalla_widget_info = 2131951622;
        private xml() {}
    }
}
