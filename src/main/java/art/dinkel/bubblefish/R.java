package art.dinkel.bubblefish;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f100000;
    }

    public static final class drawable {
        private drawable() {}

        public static int google_translate_attribution = 0x7f07006a;
        public static int ic_fish = 0x7f070073;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0e0005;
    }
}
