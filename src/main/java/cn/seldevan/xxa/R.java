package cn.seldevan.xxa;

public final class R {

    public static final class attr {
    }

    public static final class color {
        public static final int black = 2131034112;
        public static final int clear = 2131034113;
        public static final int white = 2131034114;
    }

    public static final class drawable {
        public static final int calendar_background_2x = 2130837504;
        public static final int calendar_next_btn_2x = 2130837505;
        public static final int calendar_number_background_2x = 2130837506;
        public static final int calendar_prev_btn_2x = 2130837507;
        public static final int calendar_separator2_2x = 2130837508;
        public static final int calendar_separator_2x = 2130837509;
        public static final int calendar_title_background_2x = 2130837510;
        public static final int calendar_week_background_2x = 2130837511;
        public static final int common_back_btn_2x = 2130837512;
        public static final int common_check_marker_2x = 2130837513;
        public static final int common_forward_btn_2x = 2130837514;
        public static final int common_submit_btn_2x = 2130837515;
        public static final int common_switch_off_2x = 2130837516;
        public static final int common_switch_on_2x = 2130837517;
        public static final int common_title_background_2x = 2130837518;
        public static final int icon_2x = 2130837519;
        public static final int index_background_common_1_2x = 2130837520;
        public static final int index_background_common_2_2x = 2130837521;
        public static final int index_background_common_3_2x = 2130837522;
        public static final int index_background_common_4_2x = 2130837523;
        public static final int index_background_common_5_2x = 2130837524;
        public static final int index_background_fog_1_2x = 2130837525;
        public static final int index_background_fog_2_2x = 2130837526;
        public static final int index_background_rain_1_2x = 2130837527;
        public static final int index_background_rain_2_2x = 2130837528;
        public static final int index_background_sunny_1_2x = 2130837529;
        public static final int index_background_sunny_2_2x = 2130837530;
        public static final int index_btn_highlight_2x = 2130837531;
        public static final int index_calendar_btn_2x = 2130837532;
        public static final int index_city_background_2x = 2130837533;
        public static final int index_city_background_bottom_2x = 2130837534;
        public static final int index_city_background_middle_2x = 2130837535;
        public static final int index_city_background_top_2x = 2130837536;
        public static final int index_city_btn_2x = 2130837537;
        public static final int index_city_separator_2x = 2130837538;
        public static final int index_settings_btn_2x = 2130837539;
        public static final int index_title_background_2x = 2130837540;
        public static final int index_wash_description_background_2x = 2130837541;
        public static final int index_wash_description_close_btn_2x = 2130837542;
        public static final int index_wash_description_line_2x = 2130837543;
        public static final int index_wash_icon_1_2x = 2130837544;
        public static final int index_wash_icon_2_2x = 2130837545;
        public static final int index_wash_icon_3_2x = 2130837546;
        public static final int index_wash_icon_4_2x = 2130837547;
        public static final int index_wash_index_1_2x = 2130837548;
        public static final int index_wash_index_2_2x = 2130837549;
        public static final int index_wash_index_3_2x = 2130837550;
        public static final int index_wash_index_4_2x = 2130837551;
        public static final int index_weather_table_cell_background_2x = 2130837552;
        public static final int index_weather_table_cell_background_black_2x = 2130837553;
        public static final int index_weather_table_number_background_2x = 2130837554;
        public static final int number_0_2x = 2130837555;
        public static final int number_1_2x = 2130837556;
        public static final int number_2_2x = 2130837557;
        public static final int number_3_2x = 2130837558;
        public static final int number_4_2x = 2130837559;
        public static final int number_5_2x = 2130837560;
        public static final int number_6_2x = 2130837561;
        public static final int number_7_2x = 2130837562;
        public static final int number_8_2x = 2130837563;
        public static final int number_9_2x = 2130837564;
        public static final int numbers_n_2x = 2130837565;
        public static final int numbers_na_2x = 2130837566;
        public static final int qrcode_2x = 2130837567;
        public static final int settings_about_icon_2x = 2130837568;
        public static final int settings_about_name_2x = 2130837569;
        public static final int settings_about_site_2x = 2130837570;
        public static final int settings_about_title_2x = 2130837571;
        public static final int settings_advice_title_2x = 2130837572;
        public static final int settings_background2_2x = 2130837573;
        public static final int settings_background_2x = 2130837574;
        public static final int settings_brands_title_2x = 2130837575;
        public static final int settings_help_title_2x = 2130837576;
        public static final int settings_table_background1_2x = 2130837577;
        public static final int settings_table_background2_2x = 2130837578;
        public static final int settings_table_background3_2x = 2130837579;
        public static final int settings_table_indicator_2x = 2130837580;
        public static final int settings_table_row_background_2x = 2130837581;
        public static final int settings_table_row_cell_2x = 2130837582;
        public static final int settings_table_separator_2x = 2130837583;
        public static final int settings_tail_title_2x = 2130837584;
        public static final int settings_title_2x = 2130837585;
        public static final int weather_10_2x = 2130837586;
        public static final int weather_11_2x = 2130837587;
        public static final int weather_12_2x = 2130837588;
        public static final int weather_1_2x = 2130837589;
        public static final int weather_2_2x = 2130837590;
        public static final int weather_3_2x = 2130837591;
        public static final int weather_4_2x = 2130837592;
        public static final int weather_5_2x = 2130837593;
        public static final int weather_6_2x = 2130837594;
        public static final int weather_7_2x = 2130837595;
        public static final int weather_8_2x = 2130837596;
        public static final int weather_9_2x = 2130837597;
    }

    public static final class id {
        public static final int brandText = 2131165228;
        public static final int button = 2131165204;
        public static final int calendarView = 2131165200;
        public static final int citiesView = 2131165220;
        public static final int cityBackgroundBottom = 2131165223;
        public static final int cityBackgroundMiddle = 2131165222;
        public static final int cityNameText = 2131165186;
        public static final int cityNamesView = 2131165224;
        public static final int contentView = 2131165187;
        public static final int dayText = 2131165205;
        public static final int descriptionField = 2131165242;
        public static final int descriptionText = 2131165244;
        public static final int imageButton = 2131165185;
        public static final int imageButton1 = 2131165191;
        public static final int imageButton2 = 2131165189;
        public static final int imageButton3 = 2131165234;
        public static final int imageButton5 = 2131165238;
        public static final int imageButton6 = 2131165240;
        public static final int imageButton7 = 2131165218;
        public static final int imageView = 2131165184;
        public static final int imageView1 = 2131165192;
        public static final int imageView10 = 2131165236;
        public static final int imageView2 = 2131165214;
        public static final int imageView3 = 2131165221;
        public static final int imageView4 = 2131165216;
        public static final int imageView5 = 2131165225;
        public static final int imageView6 = 2131165233;
        public static final int imageView7 = 2131165235;
        public static final int imageView8 = 2131165226;
        public static final int imageView9 = 2131165227;
        public static final int linearLayout = 2131165237;
        public static final int monthText = 2131165190;
        public static final int notifyDisableButton = 2131165231;
        public static final int notifyEnableButton = 2131165232;
        public static final int numbersView = 2131165201;
        public static final int relativeLayout = 2131165230;
        public static final int relativeLayout1 = 2131165239;
        public static final int screenView = 2131165202;
        public static final int scrollView = 2131165188;
        public static final int selectedCityBackground = 2131165203;
        public static final int tableView = 2131165243;
        public static final int tailNumberText = 2131165229;
        public static final int tailView = 2131165208;
        public static final int textView = 2131165193;
        public static final int textView1 = 2131165194;
        public static final int textView2 = 2131165195;
        public static final int textView3 = 2131165196;
        public static final int textView4 = 2131165197;
        public static final int textView5 = 2131165199;
        public static final int textView6 = 2131165198;
        public static final int versionText = 2131165241;
        public static final int washDescriptionText = 2131165217;
        public static final int washDescriptionView = 2131165213;
        public static final int washIconImageView = 2131165215;
        public static final int washIndexButton1 = 2131165209;
        public static final int washIndexButton2 = 2131165210;
        public static final int washIndexButton3 = 2131165211;
        public static final int washIndexButton4 = 2131165212;
        public static final int weatherIconButton = 2131165207;
        public static final int weatherTableView = 2131165219;
        public static final int weatherText = 2131165206;
    }

    public static final class layout {
        public static final int calendar = 2130903040;
        public static final int index = 2130903041;
        public static final int settings = 2130903042;
        public static final int settings_about = 2130903043;
        public static final int settings_advice = 2130903044;
        public static final int settings_brands = 2130903045;
        public static final int settings_help = 2130903046;
        public static final int settings_tail = 2130903047;
    }

    public static final class raw {
        public static final int kitchen = 2130968576;
        public static final int updating_incoming = 2130968577;
    }

    public static final class string {
        public static final int app_name = 2131099648;
    }
}
