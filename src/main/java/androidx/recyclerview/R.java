package androidx.recyclerview;

/**
 * R contains reference IDs for the resources used by this library.
 */
public final class R {
    private R() {}

    /**
     * attr contains reference IDs for the attribute resources.
     */
    public static final class attr {
        public static final int fastScrollEnabled = 0x7f0301ee;

        public static final int fastScrollHorizontalThumbDrawable = 0x7f0301ef;

        public static final int fastScrollHorizontalTrackDrawable = 0x7f0301f0;

        public static final int fastScrollVerticalThumbDrawable = 0x7f0301f1;

        public static final int fastScrollVerticalTrackDrawable = 0x7f0301f2;

        public static final int layoutManager = 0x7f030292;

        public static final int recyclerViewStyle = 0x7f0303cf;

        public static final int reverseLayout = 0x7f0303d5;

        public static final int spanCount = 0x7f030417;

        public static final int stackFromEnd = 0x7f030427;

        private attr() {}
    }

    /**
     * dimen contains reference IDs for the dimension resources.
     */
    public static final class dimen {
        public static final int fastscroll_default_thickness = 0x7f0700bf;

        public static final int fastscroll_margin = 0x7f0700c0;

        public static final int fastscroll_minimum_range = 0x7f0700c1;

        public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f0700c9;

        public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f0700ca;

        public static final int item_touch_helper_swipe_escape_velocity = 0x7f0700cb;

        private dimen() {}
    }

    /**
     * id contains reference IDs for the id resources.
     */
    public static final class id {
        public static final int item_touch_helper_previous_elevation = 0x7f09014a;

        private id() {}
    }

    /**
     * styleable contains reference IDs for the styleable resources.
     */
    public static final class styleable {
        public static final int[] RecyclerView = {
            0x010100c4, 0x010100eb, 0x010100f1, 0x7f0301ee, 0x7f0301ef,
            0x7f0301f0, 0x7f0301f1, 0x7f0301f2, 0x7f030292, 0x7f0303d5,
            0x7f030417, 0x7f030427
        };

        public static final int RecyclerView_android_clipToPadding = 1;

        public static final int RecyclerView_android_descendantFocusability = 2;

        public static final int RecyclerView_android_orientation = 0;

        public static final int RecyclerView_fastScrollEnabled = 3;

        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;

        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;

        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;

        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;

        public static final int RecyclerView_layoutManager = 8;

        public static final int RecyclerView_reverseLayout = 9;

        public static final int RecyclerView_spanCount = 10;

        public static final int RecyclerView_stackFromEnd = 11;

        private styleable() {}
    }
}
