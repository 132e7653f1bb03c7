package de.velrarex.driver;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ctrans24_launcher = 0x7f040000;
        public static int notification_status = 0x7f040010;
    }

    public static final class xml {
        private xml() {}

        public static int proof_paths = 0x7f0b0000;
        public static int update_paths = 0x7f0b0001;
    }
}
