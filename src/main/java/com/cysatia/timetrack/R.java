package com.cysatia.timetrack;

/**
 * Application-specific resources are defined here.
 */
public final class R {

    private R() {
    }

    /**
     * Color resources.
     */
    public static final class color {

        private color() {
        }

        public static int accent = 0x7f050019;
        public static int background_dark = 0x7f05001e;
        public static int background_deep = 0x7f05001f;
        public static int black = 0x7f050024;
        public static int divider = 0x7f05005d;
        public static int glass_white = 0x7f050062;
        public static int primary = 0x7f05031e;
        public static int primary_dark = 0x7f05031f;
        public static int primary_light = 0x7f050322;
        public static int surface_card = 0x7f05032f;
        public static int surface_dark = 0x7f050330;
        public static int surface_overlay = 0x7f050331;
        public static int text_high = 0x7f050338;
        public static int text_low = 0x7f050339;
        public static int text_med = 0x7f05033a;
        public static int text_primary = 0x7f05033b;
        public static int white = 0x7f05033e;
    }

    /**
     * Drawable resources.
     */
    public static final class drawable {

        private drawable() {
        }

        public static int bg_bottom_sheet = 0x7f070079;
        public static int ic_launcher_background = 0x7f070094;
        public static int ic_launcher_foreground = 0x7f070095;
        public static int ic_radar = 0x7f0700a1;
        public static int ic_stop_sign = 0x7f0700a3;
    }

    /**
     * Id resources.
     */
    public static final class id {

        private id() {
        }

        public static int action_calendar = 0x7f09003a;
        public static int bubble_arrival = 0x7f090063;
        public static int bubble_departure = 0x7f090064;
        public static int bubble_description = 0x7f090065;
        public static int bubble_title = 0x7f090069;
        public static int dashboardCard = 0x7f090091;
        public static int dateText = 0x7f090092;
        public static int dayPager = 0x7f090094;
        public static int loadButton = 0x7f0900fd;
        public static int map = 0x7f0900ff;
        public static int mileageText = 0x7f090139;
        public static int placesCountText = 0x7f09018c;
        public static int toolbar = 0x7f0901fe;
        public static int travelTimeText = 0x7f09020c;
    }

    /**
     * Layout resources.
     */
    public static final class layout {

        private layout() {
        }

        public static int activity_main = 0x7f0c001c;
        public static int fragment_day = 0x7f0c002e;
        public static int view_info_window = 0x7f0c007e;
    }

    /**
     * Menu resources.
     */
    public static final class menu {

        private menu() {
        }

        public static int main_menu = 0x7f0e0000;
    }

    /**
     * Mipmap resources.
     */
    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;
    }

    /**
     * String resources.
     */
    public static final class string {

        private string() {
        }

        public static int app_name = 0x7f11001e;
    }

    /**
     * Style resources.
     */
    public static final class style {

        private style() {
        }

        public static int Theme_Timetrack = 0x7f120274;
    }

    /**
     * Xml resources.
     */
    public static final class xml {

        private xml() {
        }

        public static int androidmanifest = 0x7f140000;
        public static int backup_rules = 0x7f140001;
        public static int data_extraction_rules = 0x7f140002;
    }
}
