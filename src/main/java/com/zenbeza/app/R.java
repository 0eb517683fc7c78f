package com.zenbeza.app;

public final class R {
    private R() {
    }

    public static final class raw {
        public static int horse = 2131230722;

        private raw() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131361792;

        private style() {
        }
    }
}
