package eg.yasser.vault;

public final class R {

    public static final class array {

        public static final int browser_cert_sha256 = 0x7f010000;

        public static final int browser_packages = 0x7f010001;
    }

    public static final class color {

        public static final int card = 0x7f020000;

        public static final int gold = 0x7f020001;

        public static final int ink = 0x7f020002;

        public static final int ink_soft = 0x7f020003;

        public static final int navy = 0x7f020004;

        public static final int navy_soft = 0x7f020005;

        public static final int paper = 0x7f020006;

        public static final int stroke = 0x7f020007;
    }

    public static final class drawable {

        public static final int bg_card = 0x7f030000;

        public static final int bg_dialog = 0x7f030001;

        public static final int bg_field = 0x7f030002;

        public static final int bg_gold = 0x7f030003;

        public static final int bg_header = 0x7f030004;

        public static final int bg_navy_btn = 0x7f030005;

        public static final int bg_outline_btn = 0x7f030006;

        public static final int ic_launcher = 0x7f030007;

        public static final int profile_avatar = 0x7f030008;
    }

    public static final class id {

        public static final int addBtn = 0x7f040000;

        public static final int appLabel = 0x7f040001;

        public static final int avatar = 0x7f040002;

        public static final int bioBtn = 0x7f040003;

        public static final int cancelBtn = 0x7f040004;

        public static final int ds_sub = 0x7f040005;

        public static final int ds_title = 0x7f040006;

        public static final int emptyNote = 0x7f040007;

        public static final int enableBtn = 0x7f040008;

        public static final int forgotBtn = 0x7f040009;

        public static final int list = 0x7f04000a;

        public static final int lockBtn = 0x7f04000b;

        public static final int lockedNote = 0x7f04000c;

        public static final int name = 0x7f04000d;

        public static final int passText = 0x7f04000e;

        public static final int pin = 0x7f04000f;

        public static final int pinBtn = 0x7f040010;

        public static final int pinCard = 0x7f040011;

        public static final int pinText = 0x7f040012;

        public static final int saveBtn = 0x7f040013;

        public static final int settingsBtn = 0x7f040014;

        public static final int statusText = 0x7f040015;

        public static final int unlockBtn = 0x7f040016;

        public static final int userText = 0x7f040017;
    }

    public static final class layout {

        public static final int activity_main = 0x7f050000;

        public static final int activity_save = 0x7f050001;

        public static final int activity_unlock = 0x7f050002;

        public static final int autofill_dataset = 0x7f050003;
    }

    public static final class string {

        public static final int add = 0x7f060000;

        public static final int app_name = 0x7f060001;

        public static final int autofill_off = 0x7f060002;

        public static final int autofill_on = 0x7f060003;

        public static final int copied = 0x7f060004;

        public static final int copy = 0x7f060005;

        public static final int delete = 0x7f060006;

        public static final int deleted = 0x7f060007;

        public static final int empty_note = 0x7f060008;

        public static final int enable_autofill = 0x7f060009;

        public static final int forgot_pin = 0x7f06000a;

        public static final int hide = 0x7f06000b;

        public static final int lock = 0x7f06000c;

        public static final int locked_note = 0x7f06000d;

        public static final int pin_prompt = 0x7f06000e;

        public static final int pin_prompt_btn = 0x7f06000f;

        public static final int profile_name = 0x7f060010;

        public static final int profile_name_ar = 0x7f060011;

        public static final int save_done = 0x7f060012;

        public static final int save_no = 0x7f060013;

        public static final int save_title = 0x7f060014;

        public static final int save_yes = 0x7f060015;

        public static final int settings = 0x7f060016;

        public static final int show = 0x7f060017;

        public static final int tagline = 0x7f060018;

        public static final int unlock_now = 0x7f060019;

        public static final int unlock_pin_btn = 0x7f06001a;

        public static final int unlock_pin_hint = 0x7f06001b;

        public static final int unlock_title = 0x7f06001c;

        public static final int wrong_pin = 0x7f06001d;
    }

    public static final class style {

        public static final int AppTheme = 0x7f070000;

        public static final int DialogTheme = 0x7f070001;
    }

    public static final class xml {

        public static final int autofill_service = 0x7f080000;
    }
}
