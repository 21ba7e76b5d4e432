package androidx.viewpager;

public final class R {
    private R() {}

    public static final class attr {
        public static final int alpha = 2130968631;
        public static final int font = 2130969193;
        public static final int fontProviderAuthority = 2130969195;
        public static final int fontProviderCerts = 2130969196;
        public static final int fontProviderFetchStrategy = 2130969198;
        public static final int fontProviderFetchTimeout = 2130969199;
        public static final int fontProviderPackage = 2130969200;
        public static final int fontProviderQuery = 2130969201;
        public static final int fontStyle = 2130969203;
        public static final int fontVariationSettings = 2130969204;
        public static final int fontWeight = 2130969205;
        public static final int ttcIndex = 2130970166;

        private attr() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131100487;
        public static final int notification_icon_bg_color = 2131100488;
        public static final int ripple_material_light = 2131100506;
        public static final int secondary_text_default_material_light = 2131100508;

        private color() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131166088;
        public static final int compat_button_inset_vertical_material = 2131166089;
        public static final int compat_button_padding_horizontal_material = 2131166090;
        public static final int compat_button_padding_vertical_material = 2131166091;
        public static final int compat_control_corner_material = 2131166092;
        public static final int compat_notification_large_icon_max_height = 2131166093;
        public static final int compat_notification_large_icon_max_width = 2131166094;
        public static final int notification_action_icon_size = 2131166841;
        public static final int notification_action_text_size = 2131166842;
        public static final int notification_big_circle_margin = 2131166843;
        public static final int notification_content_margin_start = 2131166844;
        public static final int notification_large_icon_height = 2131166845;
        public static final int notification_large_icon_width = 2131166846;
        public static final int notification_main_column_padding_top = 2131166847;
        public static final int notification_media_narrow_margin = 2131166848;
        public static final int notification_right_icon_size = 2131166849;
        public static final int notification_right_side_padding_top = 2131166850;
        public static final int notification_small_icon_background_padding = 2131166851;
        public static final int notification_small_icon_size_as_large = 2131166852;
        public static final int notification_subtext_size = 2131166853;
        public static final int notification_top_pad = 2131166854;
        public static final int notification_top_pad_large_text = 2131166855;

        private dimen() {}
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231256;
        public static final int notification_bg = 2131231257;
        public static final int notification_bg_low = 2131231258;
        public static final int notification_bg_low_normal = 2131231259;
        public static final int notification_bg_low_pressed = 2131231260;
        public static final int notification_bg_normal = 2131231261;
        public static final int notification_bg_normal_pressed = 2131231262;
        public static final int notification_icon_background = 2131231264;
        public static final int notification_template_icon_bg = 2131231266;
        public static final int notification_template_icon_low_bg = 2131231267;
        public static final int notification_tile_bg = 2131231268;
        public static final int notify_panel_notification_icon_bg = 2131231269;

        private drawable() {}
    }

    public static final class id {
        public static final int action_container = 2131361865;
        public static final int action_divider = 2131361867;
        public static final int action_image = 2131361868;
        public static final int action_text = 2131361875;
        public static final int actions = 2131361876;
        public static final int async = 2131361982;
        public static final int blocking = 2131362006;
        public static final int chronometer = 2131362101;
        public static final int forever = 2131362406;
        public static final int icon = 2131362456;
        public static final int icon_group = 2131362461;
        public static final int info = 2131362476;
        public static final int italic = 2131362485;
        public static final int line1 = 2131362505;
        public static final int line3 = 2131362506;
        public static final int normal = 2131362663;
        public static final int notification_background = 2131362674;
        public static final int notification_main_column = 2131362676;
        public static final int notification_main_column_container = 2131362677;
        public static final int right_icon = 2131362870;
        public static final int right_side = 2131362871;
        public static final int tag_transition_group = 2131363081;
        public static final int tag_unhandled_key_event_manager = 2131363082;
        public static final int tag_unhandled_key_listeners = 2131363083;
        public static final int text = 2131363087;
        public static final int text2 = 2131363089;
        public static final int time = 2131363118;
        public static final int title = 2131363119;

        private id() {}
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131427399;

        private integer() {}
    }

    public static final class layout {
        public static final int notification_action = 2131558662;
        public static final int notification_action_tombstone = 2131558663;
        public static final int notification_template_custom_big = 2131558670;
        public static final int notification_template_icon_group = 2131558671;
        public static final int notification_template_part_chronometer = 2131558675;
        public static final int notification_template_part_time = 2131558676;

        private layout() {}
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131952017;

        private string() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2132017699;
        public static final int TextAppearance_Compat_Notification_Info = 2132017700;
        public static final int TextAppearance_Compat_Notification_Line2 = 2132017702;
        public static final int TextAppearance_Compat_Notification_Time = 2132017705;
        public static final int TextAppearance_Compat_Notification_Title = 2132017707;
        public static final int Widget_Compat_NotificationActionContainer = 2132018074;
        public static final int Widget_Compat_NotificationActionText = 2132018075;

        private style() {}
    }

    public static final class styleable {
        public static final int ColorStateListItem_alpha = 0x00000003;
        public static final int ColorStateListItem_android_alpha = 0x00000001;
        public static final int ColorStateListItem_android_color = 0x00000000;
        public static final int ColorStateListItem_android_lStar = 0x00000002;
        public static final int ColorStateListItem_lStar = 0x00000004;
        public static final int FontFamilyFont_android_font = 0x00000000;
        public static final int FontFamilyFont_android_fontStyle = 0x00000002;
        public static final int FontFamilyFont_android_fontVariationSettings = 0x00000004;
        public static final int FontFamilyFont_android_fontWeight = 0x00000001;
        public static final int FontFamilyFont_android_ttcIndex = 0x00000003;
        public static final int FontFamilyFont_font = 0x00000005;
        public static final int FontFamilyFont_fontStyle = 0x00000006;
        public static final int FontFamilyFont_fontVariationSettings = 0x00000007;
        public static final int FontFamilyFont_fontWeight = 0x00000008;
        public static final int FontFamilyFont_ttcIndex = 0x00000009;
        public static final int FontFamily_fontProviderAuthority = 0x00000000;
        public static final int FontFamily_fontProviderCerts = 0x00000001;
        public static final int FontFamily_fontProviderFallbackQuery = 0x00000002;
        public static final int FontFamily_fontProviderFetchStrategy = 0x00000003;
        public static final int FontFamily_fontProviderFetchTimeout = 0x00000004;
        public static final int FontFamily_fontProviderPackage = 0x00000005;
        public static final int FontFamily_fontProviderQuery = 0x00000006;
        public static final int FontFamily_fontProviderSystemFontFamily = 0x00000007;
        public static final int GradientColorItem_android_color = 0x00000000;
        public static final int GradientColorItem_android_offset = 0x00000001;
        public static final int GradientColor_android_centerColor = 0x00000007;
        public static final int GradientColor_android_centerX = 0x00000003;
        public static final int GradientColor_android_centerY = 0x00000004;
        public static final int GradientColor_android_endColor = 0x00000001;
        public static final int GradientColor_android_endX = 0x0000000a;
        public static final int GradientColor_android_endY = 0x0000000b;
        public static final int GradientColor_android_gradientRadius = 0x00000005;
        public static final int GradientColor_android_startColor = 0x00000000;
        public static final int GradientColor_android_startX = 0x00000008;
        public static final int GradientColor_android_startY = 0x00000009;
        public static final int GradientColor_android_tileMode = 0x00000006;
        public static final int GradientColor_android_type = 0x00000002;
        public static final int[] ColorStateListItem = { 16843173, 16843551, 16844359, 2130968631, 2130969323 };
        public static final int[] FontFamily = { 2130969195, 2130969196, 2130969197, 2130969198, 2130969199,
                2130969200, 2130969201, 2130969202 };
        public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969193,
                2130969203, 2130969204, 2130969205, 2130970166 };
        public static final int[] GradientColor = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172,
                16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
        public static final int[] GradientColorItem = { 16843173, 16844052 };

        private styleable() {}
    }
}
