/*
 * Holds integer constants for resource lookups: class b pairs int arrays of attribute ids with
 * index constants that give positions within those arrays, and class a_3 lists single resource ids
 * by name. No code runs here; every member is a static final value read by other code. The index
 * constants and the arrays must stay in step, because a reader uses an index to pick an entry out
 * of the array that shares its name prefix.
 */
package android.support.v7.d;

public final class a_2 {

    /**
     * Each array is indexed by the constants whose names start with the array name followed by an
     * underscore, so reordering an array's entries means renumbering those constants to match.
     */
    public static final class b {

        /**
         * Positions in FontFamilyFont, which has three entries, so valid values are 0 to 2; for
         * example FontFamilyFont_font = 1 selects the second id, 2130772255.
         */
        public static final int FontFamilyFont_font = 1;
        public static final int FontFamilyFont_fontStyle = 0;
        public static final int FontFamilyFont_fontWeight = 2;

        /**
         * Positions in the six-entry FontFamily array, covering 0 to 5 once each; the order
         * written here differs from the numeric order, so read the values rather than the line
         * order.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;

        /**
         * Positions in the eleven-entry RecyclerView array, 0 to 10; for example
         * RecyclerView_spanCount = 3 picks the fourth entry, 2130772355.
         */
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_stackFromEnd = 5;
        public static final int RecyclerView_fastScrollEnabled = 6;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 7;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 8;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 9;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 10;

        public static final int[] FontFamily = new int[]{
            2130772248, 2130772249, 2130772250, 2130772251, 2130772252, 2130772253};
        public static final int[] FontFamilyFont = new int[]{
            2130772254, 2130772255, 2130772256};
        /**
         * The first two entries are written in hex and the rest in decimal; only the position of
         * each entry matters to the index constants above.
         */
        public static final int[] RecyclerView = new int[]{
            0x010100c4, 0x010100f1, 2130772354, 2130772355, 2130772356, 2130772357, 2130772358, 2130772359,
            2130772360, 2130772361, 2130772362};
    }

    /**
     * Standalone ids looked up by name, with no arrays or index constants; the values are not in
     * the same order as the names.
     */
    public static final class a_3 {
        public static final int compat_button_inset_horizontal_material = 2131493041;
        public static final int compat_button_inset_vertical_material = 2131493042;
        public static final int compat_button_padding_horizontal_material = 2131493043;
        public static final int compat_button_padding_vertical_material = 2131493044;
        public static final int compat_control_corner_material = 2131493045;
        public static final int fastscroll_default_thickness = 2131493081;
        public static final int fastscroll_margin = 2131493082;
        public static final int fastscroll_minimum_range = 2131493083;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131493092;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131493093;
        public static final int item_touch_helper_swipe_escape_velocity = 2131493094;
        public static final int notification_action_icon_size = 2131493109;
        public static final int notification_action_text_size = 2131493110;
        public static final int notification_big_circle_margin = 2131493111;
        public static final int notification_content_margin_start = 2131492971;
        public static final int notification_large_icon_height = 2131493112;
        public static final int notification_large_icon_width = 2131493113;
        public static final int notification_main_column_padding_top = 2131492972;
        public static final int notification_media_narrow_margin = 2131492973;
        public static final int notification_right_icon_size = 2131493114;
        public static final int notification_right_side_padding_top = 2131492969;
        public static final int notification_small_icon_background_padding = 2131493115;
        public static final int notification_small_icon_size_as_large = 2131493116;
        public static final int notification_subtext_size = 2131493117;
        public static final int notification_top_pad = 2131493118;
        public static final int notification_top_pad_large_text = 2131493119;
    }

}
