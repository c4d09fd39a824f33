package com.github.zaldabex.ezxhelper;

public final class R {
    private R() {}

    public static final class string {
        public static int module_name = 0x7f020000;

        private string() {}
    }
}
