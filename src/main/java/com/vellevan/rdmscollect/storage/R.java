package com.vellevan.rdmscollect.storage;

public final class R {
    public static final class drawable {
        public static int icon=0x7f0200d0;
    }
    public static final class layout {
        public static int main=0x7f030040;
    }
    public static final class string {
        public static int hello=0x7f0c002d;
        public static int app_name=0x7f0c002e;
    }
}
