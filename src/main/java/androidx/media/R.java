package androidx.media;

/**
 * Holds only int resource identifiers, grouped into nested classes by kind. Other code reads these
 * constants, so a changed value must match the resources the program is packaged with.
 */
public final class R {
    /**
     * Blocks instantiation; the class holds only static constants.
     */
    private R() {}

    public final static class attr {
        /**
         * Blocks instantiation, as do the private constructors of the other nested classes.
         */
        private attr() {}

        /**
         * Several of these values are repeated as literals in the arrays of styleable, not referenced.
         * Changing one here without changing the matching entry there leaves the array pointing at
         * the old identifier.
         */
        public static final int font = 0x7f020078;
        public static final int fontProviderAuthority = 0x7f02007a;
        public static final int fontProviderCerts = 0x7f02007b;
        public static final int fontProviderFetchStrategy = 0x7f02007c;
        public static final int fontProviderFetchTimeout = 0x7f02007d;
        public static final int fontProviderPackage = 0x7f02007e;
        public static final int fontProviderQuery = 0x7f02007f;
        public static final int fontStyle = 0x7f020080;
        public static final int fontVariationSettings = 0x7f020081;
        public static final int fontWeight = 0x7f020082;
        public static final int ttcIndex = 0x7f02010e;
    }

    public final static class color {
        private color() {}

        public static final int notification_action_color_filter = 0x7f04003f;
        public static final int notification_icon_bg_color = 0x7f040040;

        /**
         * The constants in color are colour identifiers, kept apart from the dimension identifiers in
         * dimen. Moving one to another nested class changes the name callers must use.
         */
        public static final int notification_material_background_media_default_color = 0x7f040041;
        public static final int primary_text_default_material_dark = 0x7f040046;
        public static final int ripple_material_light = 0x7f04004b;
        public static final int secondary_text_default_material_dark = 0x7f04004c;
        public static final int secondary_text_default_material_light = 0x7f04004d;
    }

    public final static class dimen {
        private dimen() {}

        public static final int compat_button_inset_horizontal_material = 0x7f05004b;
        public static final int compat_button_inset_vertical_material = 0x7f05004c;
        public static final int compat_button_padding_horizontal_material = 0x7f05004d;
        public static final int compat_button_padding_vertical_material = 0x7f05004e;
        public static final int compat_control_corner_material = 0x7f05004f;
        public static final int compat_notification_large_icon_max_height = 0x7f050050;
        public static final int compat_notification_large_icon_max_width = 0x7f050051;
        public static final int notification_action_icon_size = 0x7f050061;
        public static final int notification_action_text_size = 0x7f050062;
        public static final int notification_big_circle_margin = 0x7f050063;
        public static final int notification_content_margin_start = 0x7f050064;
        public static final int notification_large_icon_height = 0x7f050065;
        public static final int notification_large_icon_width = 0x7f050066;
        public static final int notification_main_column_padding_top = 0x7f050067;
        public static final int notification_media_narrow_margin = 0x7f050068;
        public static final int notification_right_icon_size = 0x7f050069;
        public static final int notification_right_side_padding_top = 0x7f05006a;
        public static final int notification_small_icon_background_padding = 0x7f05006b;
        public static final int notification_small_icon_size_as_large = 0x7f05006c;
        public static final int notification_subtext_size = 0x7f05006d;
        public static final int notification_top_pad = 0x7f05006e;
        public static final int notification_top_pad_large_text = 0x7f05006f;
        public static final int subtitle_outline_width = 0x7f050070;
        public static final int subtitle_shadow_offset = 0x7f050071;
        public static final int subtitle_shadow_radius = 0x7f050072;
    }

    public final static class drawable {
        private drawable() {}

        public static final int notification_action_background = 0x7f060139;
        public static final int notification_bg = 0x7f06013a;
        public static final int notification_bg_low = 0x7f06013b;
        public static final int notification_bg_low_normal = 0x7f06013c;
        public static final int notification_bg_low_pressed = 0x7f06013d;
        public static final int notification_bg_normal = 0x7f06013e;
        public static final int notification_bg_normal_pressed = 0x7f06013f;
        public static final int notification_icon_background = 0x7f060140;
        public static final int notification_template_icon_bg = 0x7f060141;
        public static final int notification_template_icon_low_bg = 0x7f060142;
        public static final int notification_tile_bg = 0x7f060143;
        public static final int notify_panel_notification_icon_bg = 0x7f060144;
    }

    public final static class id {
        private id() {}

        public static final int action0 = 0x7f070007;
        public static final int action_container = 0x7f07000f;
        public static final int action_divider = 0x7f070011;
        public static final int action_image = 0x7f070012;
        public static final int action_text = 0x7f070018;
        public static final int actions = 0x7f070019;
        public static final int async = 0x7f07001f;
        public static final int blocking = 0x7f070021;
        public static final int cancel_action = 0x7f070026;
        public static final int chronometer = 0x7f07002c;
        public static final int end_padder = 0x7f070039;
        public static final int forever = 0x7f07003f;
        public static final int icon = 0x7f070045;
        public static final int icon_group = 0x7f070046;
        public static final int info = 0x7f07004a;
        public static final int italic = 0x7f07004b;
        public static final int line1 = 0x7f07004f;
        public static final int line3 = 0x7f070050;
        public static final int media_actions = 0x7f070053;
        public static final int normal = 0x7f070059;
        public static final int notification_background = 0x7f07005a;
        public static final int notification_main_column = 0x7f07005b;
        public static final int notification_main_column_container = 0x7f07005c;
        public static final int right_icon = 0x7f070064;
        public static final int right_side = 0x7f070065;
        public static final int status_bar_latest_event_content = 0x7f07007f;
        public static final int tag_transition_group = 0x7f070083;
        public static final int text = 0x7f070084;
        public static final int text2 = 0x7f070085;
        public static final int time = 0x7f070088;
        public static final int title = 0x7f070089;
    }

    public final static class integer {
        private integer() {}

        public static final int cancel_button_image_alpha = 0x7f080002;
        /**
         * Paired by name with string.status_bar_notification_info_overflow. Only the identifiers are
         * held here, not how the two are used together.
         */
        public static final int status_bar_notification_info_maxnum = 0x7f080005;
    }

    public final static class layout {
        private layout() {}

        public static final int notification_action = 0x7f09001e;
        public static final int notification_action_tombstone = 0x7f09001f;
        public static final int notification_media_action = 0x7f090020;
        public static final int notification_media_cancel_action = 0x7f090021;
        public static final int notification_template_big_media = 0x7f090022;
        public static final int notification_template_big_media_custom = 0x7f090023;
        public static final int notification_template_big_media_narrow = 0x7f090024;
        public static final int notification_template_big_media_narrow_custom = 0x7f090025;
        public static final int notification_template_custom_big = 0x7f090026;
        public static final int notification_template_icon_group = 0x7f090027;
        public static final int notification_template_lines_media = 0x7f090028;
        public static final int notification_template_media = 0x7f090029;
        public static final int notification_template_media_custom = 0x7f09002a;
        public static final int notification_template_part_chronometer = 0x7f09002b;
        public static final int notification_template_part_time = 0x7f09002c;
    }

    public final static class string {
        private string() {}

        public static final int status_bar_notification_info_overflow = 0x7f0b0177;
    }

    public final static class style {
        private style() {}

        public static final int TextAppearance_Compat_Notification = 0x7f0c00f0;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f0c00f1;
        public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f0c00f2;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0c00f3;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f0c00f4;
        public static final int TextAppearance_Compat_Notification_Media = 0x7f0c00f5;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f0c00f6;
        public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f0c00f7;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f0c00f8;
        public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f0c00f9;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f0c0161;
        public static final int Widget_Compat_NotificationActionText = 0x7f0c0162;
    }

    public final static class styleable {
        private styleable() {}

        /**
         * Six entries, each equal to a value in attr: fontProviderAuthority through
         * fontProviderQuery, in ascending order. The FontFamily_ constants below are positions in
         * this array, not identifiers.
         */
        public static final int[] FontFamily = {
            0x7f02007a, 0x7f02007b, 0x7f02007c, 0x7f02007d, 0x7f02007e, 0x7f02007f
        };
        /**
         * Position 0 of FontFamily, whose entry 0x7f02007a equals attr.fontProviderAuthority.
         * Positions 0 to 5 run in the same order as the array, so reordering the array means
         * renumbering all six.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        /**
         * Ten entries in ascending numeric order. The five 0x0101 values come first and have no
         * counterpart in attr. The last five equal attr.font, attr.fontStyle, attr.fontVariationSettings,
         * attr.fontWeight and attr.ttcIndex. Each FontFamilyFont_ constant below must equal the position
         * of its entry here.
         */
        public static final int[] FontFamilyFont = {
            0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f020078,
            0x7f020080, 0x7f020081, 0x7f020082, 0x7f02010e
        };
        /**
         * The declarations below are not in index order. The positions follow the array: font 0,
         * fontWeight 1, fontStyle 2, ttcIndex 3, fontVariationSettings 4.
         */
        public static final int FontFamilyFont_android_font = 0;
        /**
         * Index 4, the fifth entry, 0x01010570. This follows its place in the array, not the order
         * in which these constants are declared.
         */
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        /**
         * Indices 5 to 9 point into the second half of the array. For example, index 5 holds
         * 0x7f020078, the same value as attr.font. An index of 10 or more would fall outside this
         * ten-entry array.
         */
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
    }
}
