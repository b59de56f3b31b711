package com.alrivo.smartlockmodule;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int ble_not_supported = 0x7f0f001f;
    }
}
