package com.elsavan.app.fonts;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int defaults_style=0x7f060000;
        public static final int font_name_a=0x7f060002;
        public static final int font_name_b=0x7f060003;
        public static final int font_name_c=0x7f060004;
        public static final int font_name_default=0x7f060001;
        public static final int model_name=0x7f060005;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f040004;
        public static final int blue=0x7f040000;
        public static final int dialog_title_background=0x7f040007;
        public static final int divider_color=0x7f040006;
        public static final int gray=0x7f040005;
        public static final int green=0x7f040001;
        public static final int tab_bottom_background=0x7f040008;
        public static final int white=0x7f040003;
        public static final int yellow=0x7f040002;
    }
    public static final class dimen {
        public static final int button_height=0x7f070002;
        public static final int button_with1=0x7f070000;
        public static final int button_with2=0x7f070001;
    }
    public static final class drawable {
        public static final int ic_dialog_alert=0x7f020000;
        public static final int ic_dialog_menu_generic=0x7f020001;
        public static final int ic_download=0x7f020002;
        public static final int ic_system=0x7f020003;
        public static final int icon=0x7f020004;
    }
    public static final class id {
        public static final int button_layout=0x7f080004;
        public static final int checkbox=0x7f080005;
        public static final int dialog_icon=0x7f080001;
        public static final int dialog_title=0x7f080002;
        public static final int empty=0x7f080003;
        public static final int new_title=0x7f080000;
        public static final int shop_label=0x7f080006;
    }
    public static final class layout {
        public static final int dialogtitle=0x7f030000;
        public static final int fontlist=0x7f030001;
        public static final int fontrow=0x7f030002;
        public static final int fonttab=0x7f030003;
        public static final int shoplist=0x7f030004;
    }
    public static final class string {
        public static final int alert_btn_cancel=0x7f050011;
        public static final int alert_dialog_download=0x7f05000f;
        public static final int alert_dialog_ok=0x7f050010;
        public static final int alert_dialog_restartlater=0x7f05002b;
        public static final int alert_dialog_restartnow=0x7f05002a;
        public static final int alert_dialog_title=0x7f050029;
        public static final int alert_notice_left=0x7f050020;
        public static final int alert_notice_message=0x7f05001e;
        public static final int alert_notice_right=0x7f05001f;
        public static final int alert_notice_title=0x7f05001d;
        public static final int alert_title=0x7f050012;
        public static final int alert_title_display_font=0x7f050032;
        public static final int app_name=0x7f05000a;
        public static final int defaults_company=0x7f050003;
        public static final int defaults_exptime=0x7f050002;
        public static final int defaults_family=0x7f050000;
        public static final int defaults_font=0x7f050001;
        public static final int defaults_summary=0x7f050005;
        public static final int defaults_title=0x7f050004;
        public static final int dialog_contents=0x7f050033;
        public static final int dialog_title=0x7f050017;
        public static final int download_result_fails=0x7f05002e;
        public static final int download_result_success=0x7f05002d;
        public static final int download_result_title=0x7f05002c;
        public static final int downloal_font_applyfont=0x7f050015;
        public static final int downloal_font_delete=0x7f050016;
        public static final int downloal_font_title=0x7f050014;
        public static final int empty_message=0x7f050028;
        public static final int error_connect_market=0x7f05000e;
        public static final int expired_notice=0x7f050025;
        public static final int expired_time=0x7f050022;
        public static final int font_dialog_button=0x7f050009;
        public static final int font_name_path=0x7f050008;
        public static final int font_settings_path=0x7f050006;
        public static final int font_settings_path_later=0x7f050007;
        public static final int fontinstall_msg_error=0x7f05001a;
        public static final int fontinstall_msg_expiretime=0x7f05001b;
        public static final int fontinstall_msg_samefont=0x7f050018;
        public static final int fontinstall_msg_success=0x7f050019;
        public static final int fontinstall_msg_uslessdata=0x7f05001c;
        public static final int fonttab_name=0x7f05000b;
        public static final int has_not_fontfile=0x7f050023;
        public static final int key_invalid=0x7f05002f;
        public static final int progress_msg=0x7f050013;
        public static final int purchase_time=0x7f050021;
        public static final int remainde_notice=0x7f050024;
        public static final int shoplist_name=0x7f05000c;
        public static final int shoplist_not_exist=0x7f05000d;
        public static final int system_reboot_message_a=0x7f050031;
        public static final int system_reboot_message_default=0x7f050030;
        public static final int tab_title_download=0x7f050027;
        public static final int tab_title_system=0x7f050026;
    }
}
