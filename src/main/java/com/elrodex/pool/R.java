package com.elrodex.pool;

public final class R {
    private R() {}
    public static final class array {
        public static final int com_google_android_gms_fonts_certs = 0x7f030000;
        public static final int com_google_android_gms_fonts_certs_dev = 0x7f030001;
        public static final int com_google_android_gms_fonts_certs_prod = 0x7f030002;
        public static final int preloaded_fonts = 0x7f030003;
        private array() {}
    }
    public static final class color {
        public static final int black = 0x7f060021;
        public static final int paleyellow = 0x7f06023a;
        public static final int purple_200 = 0x7f060243;
        public static final int purple_500 = 0x7f060244;
        public static final int purple_700 = 0x7f060245;
        public static final int teal_200 = 0x7f060253;
        public static final int teal_700 = 0x7f060254;
        public static final int white = 0x7f06025a;
        private color() {}
    }
    public static final class drawable {
        public static final int ic_launcher_background = 0x7f080067;
        public static final int ic_launcher_foreground = 0x7f080068;
        public static final int solid_green = 0x7f080099;
        public static final int solid_red = 0x7f08009a;
        private drawable() {}
    }
    public static final class font {
        public static final int courier_prime = 0x7f090000;
        private font() {}
    }
    public static final class id {
        public static final int LinearLayoutGuests1 = 0x7f0a0005;
        public static final int LinearLayoutGuests2 = 0x7f0a0006;
        public static final int RadioGroupStreets = 0x7f0a0009;
        public static final int action_about = 0x7f0a0036;
        public static final int action_display = 0x7f0a0040;
        public static final int action_help = 0x7f0a0042;
        public static final int action_reports = 0x7f0a0049;
        public static final int action_settings = 0x7f0a004a;
        public static final int activity_pool = 0x7f0a004e;
        public static final int buttonCancel = 0x7f0a006b;
        public static final int buttonCheckIn = 0x7f0a006c;
        public static final int buttonCheckOut = 0x7f0a006d;
        public static final int buttonClear = 0x7f0a006e;
        public static final int buttonDownloadAddress = 0x7f0a006f;
        public static final int buttonDownloadDb = 0x7f0a0070;
        public static final int buttonEndTime = 0x7f0a0071;
        public static final int buttonSave = 0x7f0a0073;
        public static final int buttonStartTime = 0x7f0a0074;
        public static final int buttonValidateAddressURL = 0x7f0a0075;
        public static final int buttonValidateDbURL = 0x7f0a0076;
        public static final int checkedInEntries = 0x7f0a0085;
        public static final int constraintLayoutScrolling = 0x7f0a0096;
        public static final int constraintLayoutSettings = 0x7f0a0097;
        public static final int editTextAddressURL = 0x7f0a00c7;
        public static final int editTextAppTitle = 0x7f0a00c8;
        public static final int editTextClockFormat = 0x7f0a00c9;
        public static final int editTextColumnValue = 0x7f0a00ca;
        public static final int editTextDateFormat = 0x7f0a00cb;
        public static final int editTextDbURL = 0x7f0a00cc;
        public static final int editTextDefaultMsg = 0x7f0a00cd;
        public static final int editTextFacilityName = 0x7f0a00ce;
        public static final int editTextFirstName = 0x7f0a00cf;
        public static final int editTextGuest1 = 0x7f0a00d0;
        public static final int editTextGuest2 = 0x7f0a00d1;
        public static final int editTextGuest3 = 0x7f0a00d2;
        public static final int editTextGuest4 = 0x7f0a00d3;
        public static final int editTextGuest5 = 0x7f0a00d4;
        public static final int editTextGuest6 = 0x7f0a00d5;
        public static final int editTextHouseNumber = 0x7f0a00d6;
        public static final int editTextLastName = 0x7f0a00d7;
        public static final int editTextNumMatchChars = 0x7f0a00d8;
        public static final int editTextRawSQL = 0x7f0a00d9;
        public static final int editTextReasons = 0x7f0a00da;
        public static final int horizontalScrollViewFilter = 0x7f0a0105;
        public static final int horizontalScrollViewMetaInfo = 0x7f0a0106;
        public static final int linearLayoutButtons = 0x7f0a011f;
        public static final int linearLayoutHeader = 0x7f0a0120;
        public static final int linearLayoutHouseAddress = 0x7f0a0121;
        public static final int linearLayoutMetaInfo = 0x7f0a0122;
        public static final int progressBarDeterminate = 0x7f0a0184;
        public static final int radioButtonBusiestDays = 0x7f0a0188;
        public static final int radioButtonEQ = 0x7f0a0189;
        public static final int radioButtonGE = 0x7f0a018a;
        public static final int radioButtonLE = 0x7f0a018b;
        public static final int radioButtonLIKE = 0x7f0a018c;
        public static final int radioButtonNE = 0x7f0a018d;
        public static final int radioButtonSQL = 0x7f0a018e;
        public static final int radioButtonTopGuestBringers = 0x7f0a018f;
        public static final int radioButtonTopUsers = 0x7f0a0190;
        public static final int radioButtonUNLIKE = 0x7f0a0191;
        public static final int radioButtonWhoWasThere = 0x7f0a0192;
        public static final int radioGroupFilter = 0x7f0a0193;
        public static final int radioGroupReports = 0x7f0a0194;
        public static final int recyclerViewBody = 0x7f0a0197;
        public static final int relativeLayoutDisplay = 0x7f0a0198;
        public static final int row_display = 0x7f0a019f;
        public static final int scrollView = 0x7f0a01a9;
        public static final int scrollViewSettings = 0x7f0a01aa;
        public static final int separator = 0x7f0a01b9;
        public static final int tableBody = 0x7f0a01e1;
        public static final int tableHdr = 0x7f0a01e2;
        public static final int tableRowHelp = 0x7f0a01e3;
        public static final int tableRowNominate = 0x7f0a01e4;
        public static final int textAnnounce = 0x7f0a01f8;
        public static final int textHelp = 0x7f0a01fa;
        public static final int textHelpTitle = 0x7f0a01fb;
        public static final int textNominateTeam = 0x7f0a01fc;
        public static final int textReasons = 0x7f0a01fd;
        public static final int textViewAboutText = 0x7f0a0202;
        public static final int textViewAboutTitle = 0x7f0a0203;
        public static final int textViewAddressURL = 0x7f0a0204;
        public static final int textViewAppTitle = 0x7f0a0205;
        public static final int textViewCheckoutDepth = 0x7f0a0206;
        public static final int textViewClock = 0x7f0a0207;
        public static final int textViewClockFormat = 0x7f0a0208;
        public static final int textViewColumnName = 0x7f0a0209;
        public static final int textViewDateFormat = 0x7f0a020a;
        public static final int textViewDbURL = 0x7f0a020b;
        public static final int textViewDefaultMsg = 0x7f0a020c;
        public static final int textViewEnableSQL = 0x7f0a020d;
        public static final int textViewEnterHouseAddress = 0x7f0a020e;
        public static final int textViewEnterName = 0x7f0a020f;
        public static final int textViewFacilityName = 0x7f0a0210;
        public static final int textViewFilterText = 0x7f0a0211;
        public static final int textViewFilterTitle = 0x7f0a0212;
        public static final int textViewMessage = 0x7f0a0213;
        public static final int textViewNoAddressMsg = 0x7f0a0214;
        public static final int textViewNumMatchChars = 0x7f0a0215;
        public static final int textViewReportTitle = 0x7f0a0216;
        public static final int textViewSendToDB = 0x7f0a0217;
        public static final int textViewTitle = 0x7f0a0218;
        public static final int toggleButtonEnableSQL = 0x7f0a0227;
        public static final int toggleButtonSendToDB = 0x7f0a0228;
        public static final int webview = 0x7f0a0242;
        private id() {}
    }
    public static final class layout {
        public static final int activity_display = 0x7f0d001c;
        public static final int activity_pool = 0x7f0d001d;
        public static final int activity_settings = 0x7f0d001e;
        public static final int dialog_about = 0x7f0d002f;
        public static final int dialog_checkout = 0x7f0d0030;
        public static final int dialog_filter = 0x7f0d0031;
        public static final int dialog_help = 0x7f0d0032;
        public static final int dialog_reports = 0x7f0d0033;
        public static final int row_display = 0x7f0d006a;
        private layout() {}
    }
    public static final class menu {
        public static final int menu = 0x7f0e0000;
        private menu() {}
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f0f0000;
        public static final int ic_launcher_foreground = 0x7f0f0001;
        public static final int ic_launcher_round = 0x7f0f0002;
        private mipmap() {}
    }
    public static final class string {
        public static final int app_name = 0x7f11001c;
        public static final int copyright = 0x7f110025;
        public static final int versionName = 0x7f11007c;
        private string() {}
    }
    public static final class style {
        public static final int Theme_Pool = 0x7f12025d;
        private style() {}
    }
    public static final class xml {
        public static final int backup_rules = 0x7f140000;
        public static final int data_extraction_rules = 0x7f140001;
        public static final int dialog_checkedinmembers = 0x7f140002;
        private xml() {}
    }
}
