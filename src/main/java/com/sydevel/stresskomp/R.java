package com.sydevel.stresskomp;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int buttonback=0x7f070005;
        public static final int divider=0x7f070002;
        public static final int tabback=0x7f070004;
        public static final int textcolor=0x7f070006;
        public static final int titletextcolor=0x7f070001;
        public static final int topback=0x7f070003;
        public static final int transparent=0x7f070007;
        public static final int windowback=0x7f070000;
    }
    public static final class dimen {
        public static final int programheader=0x7f080000;
        public static final int programinfo=0x7f080001;
        public static final int programlength=0x7f080002;
    }
    public static final class drawable {
        public static final int btn_about=0x7f020000;
        public static final int btn_about2=0x7f020001;
        public static final int btn_home=0x7f020002;
        public static final int btn_home2=0x7f020003;
        public static final int btn_player=0x7f020004;
        public static final int btn_player2=0x7f020005;
        public static final int btn_program=0x7f020006;
        public static final int btn_program2=0x7f020007;
        public static final int btn_reminders=0x7f020008;
        public static final int btn_reminders2=0x7f020009;
        public static final int ic_launcher=0x7f02000a;
        public static final int icon=0x7f02000b;
        public static final int notificon=0x7f02000c;
        public static final int toplogo=0x7f02000d;
    }
    public static final class id {
        public static final int btnCancel=0x7f090011;
        public static final int btnLogin=0x7f090012;
        public static final int btnPick=0x7f090033;
        public static final int btnPlay=0x7f090017;
        public static final int button0=0x7f090028;
        public static final int button1=0x7f09001a;
        public static final int button2=0x7f09001c;
        public static final int button3=0x7f09001e;
        public static final int button4=0x7f090020;
        public static final int button5=0x7f090022;
        public static final int button6=0x7f090024;
        public static final int button7=0x7f090026;
        public static final int cancel=0x7f090030;
        public static final int content=0x7f090018;
        public static final int divider=0x7f090029;
        public static final int downloadtext1=0x7f09002a;
        public static final int downloadtext2=0x7f09002b;
        public static final int imageLogo=0x7f090002;
        public static final int imageView1=0x7f09000b;
        public static final int lblCurrentTime=0x7f090014;
        public static final int lblEmail=0x7f09000d;
        public static final int lblHeader=0x7f090001;
        public static final int lblInfoText=0x7f090004;
        public static final int lblPassword=0x7f09000f;
        public static final int lblStressName=0x7f090013;
        public static final int lblTotalTime=0x7f090015;
        public static final int loginform=0x7f09000c;
        public static final int radio0=0x7f090027;
        public static final int radio1=0x7f090019;
        public static final int radio2=0x7f09001b;
        public static final int radio3=0x7f09001d;
        public static final int radio4=0x7f09001f;
        public static final int radio5=0x7f090021;
        public static final int radio6=0x7f090023;
        public static final int radio7=0x7f090025;
        public static final int radiogroup=0x7f09002c;
        public static final int scrollview=0x7f090003;
        public static final int slider=0x7f090016;
        public static final int storageE=0x7f09002e;
        public static final int storageI=0x7f09002d;
        public static final int submit=0x7f090031;
        public static final int tababout=0x7f09000a;
        public static final int tabhome=0x7f090006;
        public static final int tabplayer=0x7f090008;
        public static final int tabprogram=0x7f090007;
        public static final int tabreminders=0x7f090009;
        public static final int tabs=0x7f090005;
        public static final int tblHeader=0x7f090000;
        public static final int text=0x7f09002f;
        public static final int timePicker1=0x7f090032;
        public static final int txtEmail=0x7f09000e;
        public static final int txtPassword=0x7f090010;
    }
    public static final class layout {
        public static final int activity_about=0x7f030000;
        public static final int activity_home=0x7f030001;
        public static final int activity_player=0x7f030002;
        public static final int activity_program=0x7f030003;
        public static final int activity_reminders=0x7f030004;
        public static final int downloaddialog=0x7f030005;
        public static final int mytimepicker=0x7f030006;
    }
    public static final class raw {
        public static final int baramusik20min=0x7f040000;
        public static final int stresskompetens1=0x7f040001;
        public static final int wavesandmusic=0x7f040002;
    }
    public static final class string {
        public static final int about=0x7f050007;
        public static final int app_name=0x7f050000;
        public static final int btn_cancel=0x7f050011;
        public static final int btn_download=0x7f050012;
        public static final int cancel=0x7f05000a;
        public static final int download_text=0x7f05000d;
        public static final int download_title=0x7f05000c;
        public static final int emailcolon=0x7f050008;
        public static final int external_text=0x7f050010;
        public static final int filesize_text=0x7f05000e;
        public static final int home=0x7f050002;
        public static final int internal_text=0x7f05000f;
        public static final int login=0x7f05000b;
        public static final int passwordcolon=0x7f050009;
        public static final int player=0x7f050005;
        public static final int program=0x7f050004;
        public static final int reminders=0x7f050006;
        public static final int res=0x7f050001;
        public static final int stresskompetens=0x7f050003;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
        public static final int Theme_Transparent=0x7f060001;
    }
}
