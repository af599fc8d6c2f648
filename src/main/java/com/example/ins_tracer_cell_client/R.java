package com.example.ins_tracer_cell_client;

public final class R {
    public static final class anim {
        public static int slide_in_left = 2130771993;
        public static int slide_in_right = 2130771994;
        public static int slide_out_left = 2130771995;
        public static int slide_out_right = 2130771996;

        private anim() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int blue = 2131034146;
        public static int button_ineo = 2131034153;
        public static int color_ineo_1 = 2131034158;
        public static int color_ineo_2 = 2131034159;
        public static int gray = 2131034179;
        public static int grayText = 2131034180;
        public static int ineo_dark_blue = 2131034183;
        public static int ineo_dark_blue_ = 2131034184;
        public static int ineo_dark_blue_hint = 2131034185;
        public static int purple_200 = 2131034208;
        public static int purple_500 = 2131034209;
        public static int purple_700 = 2131034210;
        public static int teal_200 = 2131034223;
        public static int teal_700 = 2131034224;
        public static int transparent = 2131034227;
        public static int white = 2131034230;

        private color() {
        }
    }

    public static final class drawable {
        public static int banner = 2131165264;
        public static int button_shape = 2131165273;
        public static int check_box = 2131165274;
        public static int connexion_icon = 2131165294;
        public static int edittext_background = 2131165295;
        public static int ic_launcher_background = 2131165304;
        public static int ic_launcher_foreground = 2131165305;
        public static int img = 2131165306;
        public static int img_1 = 2131165307;
        public static int important_button_background = 2131165308;
        public static int important_button_background_gray = 2131165309;
        public static int logo = 2131165310;
        public static int menu = 2131165311;
        public static int popup_background = 2131165325;
        public static int refresh_icon = 2131165326;
        public static int refresh_ripple = 2131165327;
        public static int search_background = 2131165328;
        public static int search_icon = 2131165329;
        public static int send_button = 2131165330;
        public static int send_button_background = 2131165331;
        public static int send_button_background_gray = 2131165332;
        public static int send_button_gray = 2131165333;

        private drawable() {
        }
    }

    public static final class id {
        public static int LayoutLocation = 2131230723;
        public static int LayoutStatus = 2131230724;
        public static int chocs_loc = 2131230831;
        public static int chocs_lte = 2131230832;
        public static int delay = 2131230852;
        public static int free_fall_loc = 2131230883;
        public static int free_fall_lte = 2131230884;
        public static int info_liste = 2131230910;
        public static int last_gnss = 2131230917;
        public static int last_lteM = 2131230918;
        public static int last_wifi = 2131230919;
        public static int location_setup_gps = 2131230929;
        public static int location_setup_motion_mode = 2131230930;
        public static int location_setup_stop_mode = 2131230931;
        public static int main = 2131230932;
        public static int main_page = 2131230933;
        public static int menuApp = 2131230936;
        public static int menu_connexion = 2131230937;
        public static int menu_events_setup = 2131230938;
        public static int menu_location = 2131230939;
        public static int menu_location_setup = 2131230940;
        public static int menu_motion_setup = 2131230941;
        public static int menu_other_setup = 2131230942;
        public static int menu_profil_management = 2131230943;
        public static int menu_status = 2131230944;
        public static int menu_transmission_setup = 2131230945;
        public static int motion_setup_high = 2131230949;
        public static int motion_setup_low = 2131230950;
        public static int motion_setup_med = 2131230951;
        public static int motion_start = 2131230952;
        public static int motion_stop = 2131230953;
        public static int name = 2131230955;
        public static int open_case_loc = 2131230969;
        public static int open_case_lte = 2131230970;
        public static int other_setup_force_location_gnss = 2131230971;
        public static int other_setup_force_location_wifi = 2131230972;
        public static int other_setup_force_transmission_events_log = 2131230973;
        public static int other_setup_force_transmission_keep_alive = 2131230974;
        public static int other_setup_init = 2131230975;
        public static int other_setup_tilt = 2131230976;
        public static int profile_management_factory = 2131230988;
        public static int profile_management_join = 2131230989;
        public static int profile_management_joinned_unjoinned = 2131230990;
        public static int profile_management_load_profile = 2131230991;
        public static int profile_management_on = 2131230992;
        public static int profile_management_on_off = 2131230993;
        public static int profile_management_setup_reading = 2131230994;
        public static int refreshInfo = 2131231000;
        public static int selectDeviceList = 2131231022;
        public static int selectDeviceRefresh = 2131231023;
        public static int send_conf = 2131231025;
        public static int send_conf_layout = 2131231026;
        public static int sensitivity = 2131231027;
        public static int snDevice = 2131231036;
        public static int snDeviceLayout = 2131231037;
        public static int start_loc = 2131231054;
        public static int start_lte = 2131231055;
        public static int status_battery_level = 2131231058;
        public static int status_choc_counter = 2131231059;
        public static int status_clear_counters = 2131231060;
        public static int status_custom_id = 2131231061;
        public static int status_disconnect = 2131231062;
        public static int status_free_fall_counter = 2131231063;
        public static int status_last_gps = 2131231064;
        public static int status_last_wifi = 2131231065;
        public static int status_lteM = 2131231066;
        public static int status_motion_counter = 2131231067;
        public static int status_open_case_counter = 2131231068;
        public static int status_pin_code = 2131231069;
        public static int status_sn = 2131231070;
        public static int status_theft_counter = 2131231071;
        public static int status_tilt_counter = 2131231072;
        public static int stop_loc = 2131231074;
        public static int stop_lte = 2131231075;
        public static int text = 2131231094;
        public static int textViewItem = 2131231098;
        public static int textViewName = 2131231099;
        public static int theft_loc = 2131231100;
        public static int theft_lte = 2131231101;
        public static int tilt_loc = 2131231102;
        public static int tilt_lte = 2131231103;
        public static int toolbar = 2131231109;
        public static int transmission_setup_lteM = 2131231114;
        public static int transmission_setup_motion_mode = 2131231115;
        public static int transmission_setup_stop_mode = 2131231116;

        private id() {
        }
    }

    public static final class layout {
        public static int events_setup_page = 2131427357;
        public static int file_name = 2131427358;
        public static int list_device = 2131427361;
        public static int load_sure = 2131427362;
        public static int location_page = 2131427363;
        public static int location_setup_page = 2131427364;
        public static int main_page = 2131427365;
        public static int motion_setup_page = 2131427366;
        public static int other_page = 2131427373;
        public static int profile_management_page = 2131427374;
        public static int status_page = 2131427378;
        public static int transfert_success = 2131427380;
        public static int transmission_setup_page = 2131427381;
        public static int warning_sure = 2131427382;
        public static int write_nok = 2131427383;
        public static int write_ok = 2131427384;

        private layout() {
        }
    }

    public static final class menu {
        public static int app_menu = 2131492864;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int app_version = 2131623965;
        public static int back = 2131623966;
        public static int bluetooth_cancelled = 2131623967;
        public static int bluetooth_disabled = 2131623968;
        public static int bluetooth_enabled = 2131623969;
        public static int connection = 2131623997;
        public static int disconnection = 2131624000;
        public static int events_setup = 2131624002;
        public static int events_setup_menu = 2131624003;
        public static int location = 2131624006;
        public static int location_menu = 2131624007;
        public static int location_setup = 2131624008;
        public static int location_setup_menu = 2131624009;
        public static int motion_setup = 2131624066;
        public static int motion_setup_menu = 2131624067;
        public static int need_bluetooth = 2131624069;
        public static int need_gps = 2131624070;
        public static int not_supported = 2131624072;
        public static int ok = 2131624074;
        public static int other_setup = 2131624076;
        public static int other_setup_menu = 2131624077;
        public static int plz_bluetooth = 2131624078;
        public static int plz_gps = 2131624079;
        public static int profile_management = 2131624080;
        public static int profile_management_menu = 2131624081;
        public static int refreshListsniffingStart = 2131624084;
        public static int refreshListsniffingStop = 2131624085;
        public static int s_n = 2131624086;
        public static int snDevice = 2131624089;
        public static int status = 2131624090;
        public static int status_menu = 2131624092;
        public static int transmission_setup = 2131624098;
        public static int transmission_setup_menu = 2131624099;

        private string() {
        }
    }

    public static final class style {
        public static int CustomOverflowMenuStyle = 2131689633;
        public static int Theme_INS_Tracer_CELL_client = 2131689742;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int network_security_config = 2131820546;

        private xml() {
        }
    }

    private R() {
    }
}
