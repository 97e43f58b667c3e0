package org.dalnelix.android;

/**
 * This class is automatically generated. 
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int alert_dialog_icon=0x7f020000;
        public static final int icon=0x7f020001;
    }
    public static final class id {
        public static final int bouncing_ball_surface=0x7f060000;
        public static final int custom_letters=0x7f060001;
        public static final int custom_letters_edit=0x7f060002;
    }
    public static final class layout {
        public static final int bouncing_ball=0x7f030000;
        public static final int choose_custom_letters=0x7f030001;
    }
    public static final class raw {
        public static final int pop=0x7f040000;
    }
    public static final class string {
        public static final int accelerometer=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int custom_letters_default=0x7f05000b;
        public static final int custom_letters_intro=0x7f050009;
        public static final int custom_letters_title=0x7f05000a;
        public static final int dialog_cancel=0x7f05000d;
        public static final int dialog_ok=0x7f05000c;
        public static final int menu_custom=0x7f050008;
        public static final int menu_lower=0x7f050003;
        public static final int menu_mixed=0x7f050005;
        public static final int menu_numbers10=0x7f050006;
        public static final int menu_numbers100=0x7f050007;
        public static final int menu_upper=0x7f050004;
        public static final int no_accelerometer=0x7f050002;
    }
}
