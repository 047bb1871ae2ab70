package com.taptap.sdk.flowlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int max_select = 2130903224;
        public static int tag_gravity = 2130903287;

        private attr() {
        }
    }

    public static final class string {
        public static int gravity_center = 2131623972;
        public static int gravity_left = 2131623973;
        public static int gravity_right = 2131623974;

        private string() {
        }
    }

    public static final class id {
        public static int center = 2131296330;
        public static int left = 2131296386;
        public static int right = 2131296417;

        private id() {
        }
    }

    public static final class styleable {
        public static int TagFlowLayout_tag_gravity = 1;
        public static int[] TagFlowLayout = {2130903224, 2130903287};
        public static int TagFlowLayout_max_select = 0;

        private styleable() {
        }
    }
}
