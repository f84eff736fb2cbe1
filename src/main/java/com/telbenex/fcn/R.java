package com.telbenex.fcn;

public final class R {
    private R() {
    }

    public static final class drawable {

        private drawable() {
        }

        public static final int test_push_icon = 0x7f04004a;
    }

    public static final class string {

        private string() {
        }

        public static final int app_name = 0x7f0a0004;
    }
}
