package com.dordator.americandogs;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2130968607;
    }

    public static final class raw {
        private raw() {}
        public static int sectigo_r46 = 2131230720;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296259;
    }

    public static final class style {
        private style() {}
        public static int Theme_AmericanDogs = 2131361802;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131492864;
    }
}
