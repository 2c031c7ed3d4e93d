package com.talvarex.kxps;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int launcher_h=0x7f020000;
        public static final int loading=0x7f020001;
        public static final int status_h=0x7f020002;
    }
    public static final class id {
        public static final int exit=0x7f060003;
        public static final int mainAdView=0x7f060001;
        public static final int theRelativeLayout=0x7f060000;
        public static final int webview_component=0x7f060002;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class menu {
        public static final int menu=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int notification_message=0x7f040002;
        public static final int station_name=0x7f040001;
    }
}
