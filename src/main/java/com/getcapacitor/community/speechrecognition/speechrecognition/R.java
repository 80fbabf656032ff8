package com.getcapacitor.community.speechrecognition.speechrecognition;

public final class R {

    private R() {}

    public static final class layout {

        public static int bridge_layout_main = 0x7f0c001e;

        private layout() {}
    }

    public static final class id {

        public static int webview = 0x7f090207;

        private id() {}
    }

    public static final class string {

        public static int my_string = 0x7f1200c6;

        private string() {}
    }
}
