package dfr.activeclutch;

public final class R {
    public static final class color {
        public static int back_ground_bottom = 0x7f05001d;
        public static int back_ground_top = 0x7f05001e;
        public static int black = 0x7f050023;
        public static int block_color = 0x7f050024;
        public static int border_dark = 0x7f050025;
        public static int border_light = 0x7f050026;
        public static int box_inside_dark = 0x7f050027;
        public static int box_inside_light = 0x7f050028;
        public static int box_outside_dark = 0x7f050029;
        public static int box_outside_light = 0x7f05002a;
        public static int bright_dark = 0x7f05002b;
        public static int bright_light = 0x7f050032;
        public static int bright_transparent = 0x7f050033;
        public static int btn_normal_1 = 0x7f050034;
        public static int btn_normal_2 = 0x7f050035;
        public static int btn_normal_3 = 0x7f050036;
        public static int color_bar_auto_1 = 0x7f05003f;
        public static int color_bar_auto_2 = 0x7f050040;
        public static int color_bar_auto_3 = 0x7f050041;
        public static int color_bar_auto_4 = 0x7f050042;
        public static int color_bar_launch_1 = 0x7f050043;
        public static int color_bar_launch_2 = 0x7f050044;
        public static int color_bar_launch_3 = 0x7f050045;
        public static int color_bar_launch_4 = 0x7f050046;
        public static int color_bar_maint_1 = 0x7f050047;
        public static int color_bar_maint_2 = 0x7f050048;
        public static int color_bar_maint_3 = 0x7f050049;
        public static int color_bar_maint_4 = 0x7f05004a;
        public static int disp_dark = 0x7f050075;
        public static int disp_light = 0x7f050076;
        public static int dividing_line = 0x7f050077;
        public static int inside_dark = 0x7f05007e;
        public static int inside_light = 0x7f05007f;
        public static int lightglay = 0x7f050080;
        public static int lump_color = 0x7f050081;
        public static int mark_normal_dark = 0x7f050235;
        public static int mark_normal_light = 0x7f050236;
        public static int part_caption_color = 0x7f050314;
        public static int part_title_color = 0x7f050315;
        public static int point_line_color = 0x7f050316;
        public static int revX_line_color = 0x7f05031f;
        public static int sLock_bg = 0x7f050322;
        public static int slip_border_dark = 0x7f050327;
        public static int slip_border_light = 0x7f050328;
        public static int slip_box_bg = 0x7f050329;
        public static int slip_button_dark = 0x7f05032a;
        public static int slip_button_light = 0x7f05032b;
        public static int slip_button_middle = 0x7f05032c;
        public static int title_color = 0x7f050333;
        public static int white = 0x7f050336;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg = 0x7f070079;
        public static int button_style = 0x7f070082;
        public static int checkbox_style = 0x7f070083;
        public static int edit_text_style = 0x7f070089;
        public static int ic_launcher_background = 0x7f070094;
        public static int ic_launcher_foreground = 0x7f070095;
        public static int icon = 0x7f07009e;
        public static int ricon = 0x7f0700e8;

        private drawable() {
        }
    }

    public static final class id {
        public static int ItemText = 0x7f080005;
        public static int ItemTitle = 0x7f080006;
        public static int accelRaiseRateText = 0x7f080010;
        public static int bright_seekbar1 = 0x7f080065;
        public static int button_load = 0x7f080067;
        public static int button_save = 0x7f080068;
        public static int button_ui_mode = 0x7f080069;
        public static int caption1_text_1 = 0x7f08006d;
        public static int caption1_text_2 = 0x7f08006e;
        public static int caption1_text_3 = 0x7f08006f;
        public static int caption2_text_1 = 0x7f080070;
        public static int caption2_text_2 = 0x7f080071;
        public static int caption2_text_3 = 0x7f080072;
        public static int caption3_text_1 = 0x7f080073;
        public static int caption3_text_2 = 0x7f080074;
        public static int caption3_text_3 = 0x7f080075;
        public static int caption4_text_1 = 0x7f080076;
        public static int caption4_text_2 = 0x7f080077;
        public static int caption4_text_3 = 0x7f080078;
        public static int caption4_text_5 = 0x7f080079;
        public static int caption_1 = 0x7f08007a;
        public static int caption_2 = 0x7f08007b;
        public static int caption_3 = 0x7f08007c;
        public static int caption_4 = 0x7f08007d;
        public static int cb_AutoReset = 0x7f08007f;
        public static int cb_TopBottomFree = 0x7f080080;
        public static int checkBox1 = 0x7f080089;
        public static int chk_autoload = 0x7f08008c;
        public static int clutch_bar = 0x7f080094;
        public static int device_address = 0x7f0800b2;
        public static int device_name = 0x7f0800b3;
        public static int dividing_line2 = 0x7f0800bc;
        public static int dividing_line3_1 = 0x7f0800bd;
        public static int dividing_line3_2 = 0x7f0800be;
        public static int dividing_line3_3 = 0x7f0800bf;
        public static int dividing_line3_4 = 0x7f0800c0;
        public static int dividing_line3_5 = 0x7f0800c1;
        public static int editSelector = 0x7f0800d0;
        public static int enginePulseSelector = 0x7f0800d7;
        public static int fileOperation = 0x7f0800df;
        public static int fileSelector = 0x7f0800e0;
        public static int filename_edit = 0x7f0800e1;
        public static int lampButton1 = 0x7f080112;
        public static int lampButton2 = 0x7f080113;
        public static int lampButton3 = 0x7f080114;
        public static int lampButton4 = 0x7f080115;
        public static int lampButton5 = 0x7f080116;
        public static int lampButton7 = 0x7f080117;
        public static int lampGroup = 0x7f080118;
        public static int log_ListItem = 0x7f080122;
        public static int logs_listView = 0x7f080123;
        public static int menu_settings = 0x7f08013e;
        public static int micro_adjustment_bar = 0x7f080140;
        public static int motorAccLowText = 0x7f08014a;
        public static int motorAccMiddleText = 0x7f08014b;
        public static int motorSpeedPressText = 0x7f08014c;
        public static int motor_Speed_ReleaseText = 0x7f08014d;
        public static int paired_devices = 0x7f08018d;
        public static int part1_DeadZone_caption = 0x7f080193;
        public static int part1_DeadZone_caption_editText = 0x7f080194;
        public static int part1_DeadZone_caption_text_1 = 0x7f080195;
        public static int part1_DeadZone_caption_text_2 = 0x7f080196;
        public static int part1_DeadZone_caption_text_3 = 0x7f080197;
        public static int part1_Explain_1 = 0x7f080198;
        public static int part1_Explain_2 = 0x7f080199;
        public static int part1_Explain_3 = 0x7f08019a;
        public static int part1_caption_1 = 0x7f08019b;
        public static int part1_caption_1_Blank = 0x7f08019c;
        public static int part1_caption_1_editText = 0x7f08019d;
        public static int part1_caption_2 = 0x7f08019e;
        public static int part1_caption_2_Blank = 0x7f08019f;
        public static int part1_caption_2_editText = 0x7f0801a0;
        public static int part1_caption_3 = 0x7f0801a1;
        public static int part1_caption_3_Blank = 0x7f0801a2;
        public static int part1_caption_3_editText = 0x7f0801a3;
        public static int part1_caption_4 = 0x7f0801a4;
        public static int part1_caption_4_Blank = 0x7f0801a5;
        public static int part1_caption_4_editText = 0x7f0801a6;
        public static int part1_caption_5 = 0x7f0801a7;
        public static int part1_caption_5_Blank = 0x7f0801a8;
        public static int part1_caption_5_editText = 0x7f0801a9;
        public static int part2_caption1_text_1 = 0x7f0801aa;
        public static int part2_caption1_text_2 = 0x7f0801ab;
        public static int part2_caption1_text_3 = 0x7f0801ac;
        public static int part2_caption2_text_1 = 0x7f0801ad;
        public static int part2_caption2_text_2 = 0x7f0801ae;
        public static int part2_caption_1 = 0x7f0801af;
        public static int part2_caption_2 = 0x7f0801b0;
        public static int part3_1_caption1_text_1 = 0x7f0801b1;
        public static int part3_1_caption1_text_2 = 0x7f0801b2;
        public static int part3_1_caption1_text_3 = 0x7f0801b3;
        public static int part3_2_caption1_text_1 = 0x7f0801b4;
        public static int part3_2_caption1_text_2 = 0x7f0801b5;
        public static int part3_2_caption1_text_3 = 0x7f0801b6;
        public static int part4_caption1_text_1 = 0x7f0801b7;
        public static int part4_caption1_text_2 = 0x7f0801b8;
        public static int part4_caption1_text_3 = 0x7f0801b9;
        public static int part4_caption1_text_4 = 0x7f0801ba;
        public static int pointsGroup = 0x7f0801c1;
        public static int posSettingBar = 0x7f0801c2;
        public static int read_area_period_editText = 0x7f0801ca;
        public static int read_area_period_text_1 = 0x7f0801cb;
        public static int read_area_period_text_2 = 0x7f0801cc;
        public static int read_area_period_text_3 = 0x7f0801cd;
        public static int read_area_period_text_4 = 0x7f0801ce;
        public static int read_area_period_title = 0x7f0801cf;
        public static int refVehicleSpeedText = 0x7f0801d1;
        public static int scrollView = 0x7f0801e2;
        public static int slipButton = 0x7f0801fb;
        public static int smoothLow = 0x7f0801fc;
        public static int smoothLow_text_1 = 0x7f0801fd;
        public static int smoothLow_text_2 = 0x7f0801fe;
        public static int smoothLow_text_3 = 0x7f0801ff;
        public static int smoothMiddle = 0x7f080200;
        public static int smoothMiddle_text_1 = 0x7f080201;
        public static int smoothMiddle_text_2 = 0x7f080202;
        public static int smoothMiddle_text_3 = 0x7f080203;
        public static int spdSettingBar = 0x7f08020a;
        public static int speed_bar = 0x7f08020c;
        public static int tabLayout = 0x7f080222;
        public static int title1 = 0x7f080243;
        public static int title2 = 0x7f080244;
        public static int title3_1 = 0x7f080245;
        public static int title3_2 = 0x7f080246;
        public static int title4 = 0x7f080247;
        public static int title_text = 0x7f08024a;
        public static int vehiclePulseSelector = 0x7f08025f;
        public static int vehicle_speed_editText = 0x7f080260;
        public static int vehicle_speed_text_1 = 0x7f080261;
        public static int vehicle_speed_text_3 = 0x7f080262;
        public static int vehicle_speed_text_4 = 0x7f080263;
        public static int vehicle_speed_title = 0x7f080264;
        public static int version_text = 0x7f080265;
        public static int version_title = 0x7f080266;
        public static int viewPager = 0x7f080268;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int commitment_dialog_view = 0x7f0b001d;
        public static int connect_fail_view = 0x7f0b001e;
        public static int connect_lost_view = 0x7f0b001f;
        public static int defult_file_missing_view = 0x7f0b0021;
        public static int device_list = 0x7f0b0031;
        public static int device_name = 0x7f0b0032;
        public static int log_listitem = 0x7f0b0035;
        public static int logs_view = 0x7f0b0036;
        public static int makers_view = 0x7f0b003c;
        public static int message = 0x7f0b004b;
        public static int monitor_view = 0x7f0b004c;
        public static int rename_dialog = 0x7f0b0073;
        public static int setting_view = 0x7f0b0077;

        private layout() {
        }
    }

    public static final class menu {
        public static int activity_main = 0x7f0d0000;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int defaultsetting = 0x7f100000;

        private raw() {
        }
    }

    public static final class string {
        public static int ack_msg = 0x7f11001b;
        public static int alert_dialog_ok = 0x7f11001c;
        public static int alert_dialog_single_choice = 0x7f11001d;
        public static int alert_reception = 0x7f11001e;
        public static int alert_text = 0x7f11001f;
        public static int app_name = 0x7f110021;
        public static int blank2 = 0x7f110023;
        public static int blink_4 = 0x7f110024;
        public static int bt_not_available_text = 0x7f11002b;
        public static int bt_not_available_title = 0x7f11002c;
        public static int button_Mode_Text1_Auto = 0x7f11002d;
        public static int button_Mode_Text1_Launch = 0x7f11002e;
        public static int button_Mode_Text1_Maintenance = 0x7f11002f;
        public static int button_Mode_Text2 = 0x7f110030;
        public static int button_memo_save = 0x7f110031;
        public static int button_outF_save = 0x7f110032;
        public static int button_scan = 0x7f110033;
        public static int button_ui_mode = 0x7f110034;
        public static int can_msg = 0x7f11003c;
        public static int connect_fail_button = 0x7f110041;
        public static int connect_fail_text_1 = 0x7f110042;
        public static int connect_fail_title = 0x7f110043;
        public static int connect_lost_button = 0x7f110044;
        public static int connect_lost_text_1 = 0x7f110045;
        public static int connect_lost_text_2 = 0x7f110046;
        public static int connect_lost_title = 0x7f110047;
        public static int connecting = 0x7f110048;
        public static int connection_failed = 0x7f110049;
        public static int default_Accel_Raise_Rate = 0x7f11004a;
        public static int default_MotorAccHi = 0x7f11004b;
        public static int default_MotorAccLow = 0x7f11004c;
        public static int default_MotorAccMiddle = 0x7f11004d;
        public static int default_MotorDeadZone = 0x7f11004e;
        public static int default_MotorGain1 = 0x7f11004f;
        public static int default_MotorGain2 = 0x7f110050;
        public static int default_MotorGain3 = 0x7f110051;
        public static int default_MotorGain4 = 0x7f110052;
        public static int default_MotorGain5 = 0x7f110053;
        public static int default_MotorGain6 = 0x7f110054;
        public static int default_MotorSpeedPress = 0x7f110055;
        public static int default_MotorSpeed_Release = 0x7f110056;
        public static int default_RefVehicleSpeed = 0x7f110057;
        public static int default_RevB = 0x7f110058;
        public static int default_RevH = 0x7f110059;
        public static int default_RevL = 0x7f11005a;
        public static int default_S1POS = 0x7f11005b;
        public static int default_S2POS = 0x7f11005c;
        public static int default_S3POS = 0x7f11005d;
        public static int default_S4POS = 0x7f11005e;
        public static int default_S5POS = 0x7f11005f;
        public static int default_S6POS = 0x7f110060;
        public static int default_file_missing_text_1 = 0x7f110061;
        public static int default_file_missing_text_2 = 0x7f110062;
        public static int default_file_missing_title = 0x7f110063;
        public static int default_pattern_Name = 0x7f110064;
        public static int default_setting_FileName = 0x7f110065;
        public static int error_bcc_0_detail = 0x7f110067;
        public static int error_bcc_0_msg = 0x7f110068;
        public static int error_bcc_0_source = 0x7f110069;
        public static int error_bcc_0_stack = 0x7f11006a;
        public static int error_bcc_chk_detail = 0x7f11006b;
        public static int error_bcc_chk_msg = 0x7f11006c;
        public static int error_bcc_chk_source = 0x7f11006d;
        public static int group_ECO = 0x7f110072;
        public static int group_Racing = 0x7f110073;
        public static int isBTAvailable = 0x7f110076;
        public static int max_retry = 0x7f11009e;
        public static int menu_settings = 0x7f11009f;
        public static int nak_msg = 0x7f1100de;
        public static int none_found = 0x7f1100df;
        public static int none_paired = 0x7f1100e0;
        public static int pair_comment = 0x7f1100e1;
        public static int part1_DeadZone_caption = 0x7f1100e2;
        public static int part1_DeadZone_caption_text_1 = 0x7f1100e3;
        public static int part1_DeadZone_caption_text_2 = 0x7f1100e4;
        public static int part1_DeadZone_caption_text_3 = 0x7f1100e5;
        public static int part1_Explain_1 = 0x7f1100e6;
        public static int part1_Explain_2 = 0x7f1100e7;
        public static int part1_Explain_3 = 0x7f1100e8;
        public static int part1_caption_1 = 0x7f1100e9;
        public static int part1_caption_2 = 0x7f1100ea;
        public static int part1_caption_3 = 0x7f1100eb;
        public static int part1_caption_4 = 0x7f1100ec;
        public static int part1_caption_5 = 0x7f1100ed;
        public static int part1_title = 0x7f1100ee;
        public static int part2_caption1_text_1 = 0x7f1100ef;
        public static int part2_caption1_text_2 = 0x7f1100f0;
        public static int part2_caption1_text_3 = 0x7f1100f1;
        public static int part2_caption2_text_1 = 0x7f1100f2;
        public static int part2_caption2_text_2 = 0x7f1100f3;
        public static int part2_caption2_text_3 = 0x7f1100f4;
        public static int part2_caption_1 = 0x7f1100f5;
        public static int part2_caption_2 = 0x7f1100f6;
        public static int part2_title = 0x7f1100f7;
        public static int part3_1_caption1_text_1 = 0x7f1100f8;
        public static int part3_1_caption1_text_2 = 0x7f1100f9;
        public static int part3_1_caption1_text_3 = 0x7f1100fa;
        public static int part3_1_title = 0x7f1100fb;
        public static int part3_2_caption1_text_1 = 0x7f1100fc;
        public static int part3_2_caption1_text_2 = 0x7f1100fd;
        public static int part3_2_caption1_text_3 = 0x7f1100fe;
        public static int part3_2_title = 0x7f1100ff;
        public static int part4_caption1_text_1 = 0x7f110100;
        public static int part4_caption1_text_2 = 0x7f110101;
        public static int part4_caption1_text_3 = 0x7f110102;
        public static int part4_caption1_text_4 = 0x7f110103;
        public static int part4_title = 0x7f110104;
        public static int part5_caption1_text_1 = 0x7f110105;
        public static int part5_caption1_text_2 = 0x7f110106;
        public static int part5_caption1_text_3 = 0x7f110107;
        public static int part5_caption1_text_4 = 0x7f110108;
        public static int part5_title = 0x7f110109;
        public static int pattern_Auto = 0x7f11010f;
        public static int pattern_Launch = 0x7f110110;
        public static int properties_item_engines_elected = 0x7f110111;
        public static int properties_item_isCommitted = 0x7f110112;
        public static int properties_item_last_device_address = 0x7f110113;
        public static int properties_item_last_device_name = 0x7f110114;
        public static int properties_item_read_area_period = 0x7f110115;
        public static int properties_item_selected = 0x7f110116;
        public static int properties_item_vehicle_selected = 0x7f110117;
        public static int read_area_period_text_1 = 0x7f110118;
        public static int read_area_period_text_2 = 0x7f110119;
        public static int read_area_period_text_3 = 0x7f11011a;
        public static int read_area_period_text_4 = 0x7f11011b;
        public static int read_area_period_title = 0x7f11011c;
        public static int reconnecting = 0x7f11011d;
        public static int reset_to_default_text = 0x7f11011e;
        public static int save_to_default_confirm_text = 0x7f11011f;
        public static int scanning = 0x7f110120;
        public static int sdcard_not_available_text = 0x7f110121;
        public static int sdcard_not_available_title = 0x7f110122;
        public static int select_device = 0x7f110127;
        public static int setting_MotorLow = 0x7f110128;
        public static int setting_MotorLow_text_1 = 0x7f110129;
        public static int setting_MotorLow_text_2 = 0x7f11012a;
        public static int setting_MotorLow_text_3 = 0x7f11012b;
        public static int setting_MotorMiddle = 0x7f11012c;
        public static int setting_MotorMiddle_text_1 = 0x7f11012d;
        public static int setting_MotorMiddle_text_2 = 0x7f11012e;
        public static int setting_MotorMiddle_text_3 = 0x7f11012f;
        public static int setting_caption1_text_1 = 0x7f110130;
        public static int setting_caption1_text_2 = 0x7f110131;
        public static int setting_caption1_text_3 = 0x7f110132;
        public static int setting_caption2_text_1 = 0x7f110133;
        public static int setting_caption2_text_2 = 0x7f110134;
        public static int setting_caption2_text_3 = 0x7f110135;
        public static int setting_caption3_text_1 = 0x7f110136;
        public static int setting_caption3_text_2 = 0x7f110137;
        public static int setting_caption4_text_1 = 0x7f110138;
        public static int setting_caption4_text_2 = 0x7f110139;
        public static int setting_caption_1 = 0x7f11013a;
        public static int setting_caption_2 = 0x7f11013b;
        public static int setting_caption_3 = 0x7f11013c;
        public static int setting_caption_4 = 0x7f11013d;
        public static int setting_checkbox = 0x7f11013e;
        public static int text_left = 0x7f110142;
        public static int text_right = 0x7f110143;
        public static int time_out = 0x7f110144;
        public static int title_activity_main = 0x7f110145;
        public static int title_other_devices = 0x7f110146;
        public static int title_paired_devices = 0x7f110147;
        public static int title_section1 = 0x7f110148;
        public static int title_section2 = 0x7f110149;
        public static int title_section3 = 0x7f11014a;
        public static int title_section4 = 0x7f11014b;
        public static int userSetting_init_confirm_text_1 = 0x7f11014c;
        public static int user_file_folder = 0x7f11014d;
        public static int user_file_name_1 = 0x7f11014e;
        public static int user_file_name_2 = 0x7f11014f;
        public static int user_file_name_3 = 0x7f110150;
        public static int user_file_name_4 = 0x7f110151;
        public static int user_properties = 0x7f110152;
        public static int vehicle_speed_text_1 = 0x7f110153;
        public static int vehicle_speed_text_2 = 0x7f110154;
        public static int vehicle_speed_text_3 = 0x7f110155;
        public static int vehicle_speed_text_4 = 0x7f110156;
        public static int vehicle_speed_title = 0x7f110157;
        public static int versionInfo = 0x7f110158;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_ActiveClutch = 0x7f12004b;
        public static int Theme_ActiveClutch = 0x7f12020c;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;

        private xml() {
        }
    }

    private R() {
    }
}
