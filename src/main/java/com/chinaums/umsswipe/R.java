package com.chinaums.umsswipe;

public final class R {
    private R() {}

    /**
     * 布局资源
     */
    public static final class layout {
        public static final int activity_apdu = 0x7F04001C;

        /**
         * api测试界面
         */
        public static final int activity_api_function = 0x7F04001D;
        public static final int activity_balance_query = 0x7F04001E;
        public static final int activity_ecash_consume = 0x7F04001F;
        public static final int activity_get_card_num = 0x7F040020;
        public static final int activity_get_m1_card_num = 0x7F040021;

        /**
         * 获取刷卡的pan数据
         */
        public static final int activity_get_pan = 0x7F040022;

        public static final int activity_home = 0x7F040023;
        /**
         * IC卡余额查询
         */
        public static final int activity_ic_balance_query = 0x7F040024;
        /**
         * IC卡取消
         */
        public static final int activity_ic_cancel = 0x7F040025;
        /**
         * IC卡消费
         */
        public static final int activity_ic_consume = 0x7F040026;
        /**
         * IC卡脱机消费
         */
        public static final int activity_ic_consume_offline = 0x7F040027;
        public static final int activity_ic_electric_balance_query = 0x7F040028;
        /**
         * IC卡冲正
         */
        public static final int activity_ic_reversal = 0x7F040029;
        /**
         * Ic离线交易查询
         */
        public static final int activity_ic_transaction_offline_query = 0x7F04002A;


        /**
         * MCR余额查询
         */
        public static final int activity_mcr_balance_query = 0x7F04002B;
        /**
         * MCR取消
         */
        public static final int activity_mcr_cancel = 0x7F04002C;
        /**
         * mcr消费
         */
        public static final int activity_mcr_consume = 0x7F04002D;
        /**
         * MCR冲正
         */
        public static final int activity_mcr_reversal = 0x7F04002E;

        public static final int device_list = 0x7F040034;
        public static final int device_name = 0x7F040035;
        public static final int dialog_bindcard = 0x7F040036;
        public static final int dialog_realname = 0x7F040039;
        /**
         * 显示卡号界面布局
         */
        public static final int umsswipe_show_card_number_layout = 0x7F040088;

        private layout() {}
    }

    public static final class string {
        public static final int action_settings = 0x7F090035;
        public static final int app_name = 0x7F090037;
        public static final int hello_world = 0x7F090052;
        public static final int none_found = 0x7F090059;
        public static final int none_paired = 0x7F09005A;
        public static final int select_device = 0x7F090060;
        public static final int title_activity_ICConsumeOffline = 0x7F090062;
        public static final int title_activity_ICElectricBalanceInquery = 0x7F090063;
        public static final int title_activity_ICTransactionDetailActivity = 0x7F090064;
        public static final int title_activity_ICTransactionOfflineActivity = 0x7F090065;
        public static final int title_activity_balance_query = 0x7F090066;
        public static final int title_activity_consume = 0x7F090067;
        public static final int title_activity_get_pan = 0x7F090068;
        public static final int title_activity_main = 0x7F090069;
        public static final int title_get_card_num = 0x7F09006A;
        public static final int title_get_m1_card_num = 0x7F09006B;

        private string() {}
    }

    public static final class menu {
        /**
         * 余额查询
         */
        public static final int balance_query = 0x7F100000;
        /**
         * 消费
         */
        public static final int consume = 0x7F100001;

        /**
         * 获取pan
         */
        public static final int get_pan = 0x7F100002;

        private menu() {}
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7F0A0043;

        public static final int activity_vertical_margin = 0x7F0A008B;

        private dimen() {}
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7F020149;

        public static final int umsmpospi_gray_c6c6c6 = 0x7F02022C;
        public static final int umsmpospi_white = 0x7F020298;
        public static final int umsswipe_btn_cancel_d = 0x7F0202A7;
        public static final int umsswipe_btn_cancel_p = 0x7F0202A8;
        public static final int umsswipe_btn_cancle_show_cardno = 0x7F0202A9;
        public static final int umsswipe_btn_confirm_d = 0x7F0202AA;
        public static final int umsswipe_btn_confirm_p = 0x7F0202AB;
        public static final int umsswipe_btn_confirm_show_cardno = 0x7F0202AC;

        private drawable() {}
    }

    /**
     * Id列表
     */
    public static final class id_2 {
        public static final int action_settings = 0x7F0E0203;
        public static final int apdu = 0x7F0E00A8;
        public static final int apdu_negative = 0x7F0E00D1;
        public static final int apdu_positive = 0x7F0E00D0;
        public static final int api_negative = 0x7F0E00C3;
        public static final int api_positive = 0x7F0E00C2;
        public static final int areanum = 0x7F0E00C1;
        public static final int balance = 0x7F0E00A6;

        /**
         * 蓝牙配对
         */
        public static final int bluetoothpair = 0x7F0E00A1;
        public static final int bookorder = 0x7F0E00B8;
        public static final int btn = 0x7F0E00BD;

        public static final int button_scan = 0x7F0E00E8;
        public static final int cancel = 0x7F0E00D4;

        public static final int check = 0x7F0E00AF;
        public static final int confirm = 0x7F0E00F4;
        public static final int confirmTransaction = 0x7F0E00BA;

        public static final int deviceAuth = 0x7F0E00B0;

        public static final int deviceInfo = 0x7F0E00AB;
        public static final int getApiVersion = 0x7F0E00B1;

        /**
         * 获取卡牌号码
         */
        public static final int getCardNum = 0x7F0E00D2;
        /**
         * 获取M1卡牌号码
         */
        public static final int getMCardNum = 0x7F0E00D3;
        public static final int getPan = 0x7F0E00A7;
        public static final int ic_balance_offline = 0x7F0E00CD;
        public static final int ic_balance_query = 0x7F0E00CA;
        public static final int ic_cancel = 0x7F0E00C9;
        public static final int ic_consume = 0x7F0E00C8;
        public static final int ic_consume_offline = 0x7F0E00CC;
        public static final int ic_electric_detail = 0x7F0E00CE;
        public static final int ic_reverse = 0x7F0E00CB;
        public static final int ic_transaction_query = 0x7F0E00CF;
        public static final int idnum = 0x7F0E00F3;
        public static final int importIC = 0x7F0E00B3;
        public static final int input = 0x7F0E00BF;
        public static final int isDevicePresent = 0x7F0E00AE;
        public static final int keya = 0x7F0E00C0;
        public static final int ksnInfo = 0x7F0E00AC;
        public static final int mcr_balance_query = 0x7F0E00C6;
        public static final int mcr_cancel = 0x7F0E00C5;
        public static final int mcr_consume = 0x7F0E00C4;
        public static final int mcr_reverse = 0x7F0E00C7;
        public static final int name = 0x7F0E00F1;
        public static final int new_devices = 0x7F0E00E7;
        public static final int output = 0x7F0E00AA;
        public static final int pay = 0x7F0E00B9;
        public static final int powerOff = 0x7F0E00A5;
        public static final int powerOn = 0x7F0E00A4;
        public static final int query = 0x7F0E00BE;
        public static final int removeAID = 0x7F0E00B5;
        public static final int removeRID = 0x7F0E00B7;
        public static final int requestPIN = 0x7F0E00B2;
        public static final int resetUMSSwipe = 0x7F0E00A3;
        public static final int scrollView = 0x7F0E007A;
        public static final int sendApdu = 0x7F0E00A9;
        public static final int sp_pbocOption = 0x7F0E00D5;
        public static final int spinner_iccardtype = 0x7F0E00AD;

        public static final int start = 0x7F0E0047;
        public static final int stopBT = 0x7F0E00A2;
        public static final int testReset = 0x7F0E00BB;
        public static final int textView2 = 0x7F0E00F2;
        public static final int title_new_devices = 0x7F0E00E6;
        public static final int txtOutput = 0x7F0E00BC;
        public static final int updateAID = 0x7F0E00B4;

        /**
         * 更新RID
         */
        public static final int updateRID = 0x7F0E00B6;
        public static final int LinearLayout1 = 0x7F0E00A0;
        public static final int umsswipe_view1 = 0x7F0E01EA;
        public static final int umsswipe_textView1 = 0x7F0E01EB;
        public static final int umsswipe_amount = 0x7F0E01EC;
        public static final int umsswipe_cardno = 0x7F0E01ED;
        public static final int umsswipe_btn_cancle = 0x7F0E01EF;
        public static final int umsswipe_btn_confirm = 0x7F0E01EE;

        private id_2() {}
    }
}
