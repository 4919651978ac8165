package com.jalvero.atableview;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int atv_cell_grouped_background = 2131099699;
        public static final int atv_cell_grouped_etched_line = 2131099700;
        public static final int atv_cell_grouped_top_cell_etched_line = 2131099701;
        public static final int atv_cell_selection_style_blue_end = 2131099702;
        public static final int atv_cell_selection_style_blue_start = 2131099703;
        public static final int atv_cell_selection_style_gray_end = 2131099704;
        public static final int atv_cell_selection_style_gray_start = 2131099705;
        public static final int atv_cell_text_detail_highlighted_text = 2131099706;
        public static final int atv_default_cell_text = 2131099707;
        public static final int atv_default_cell_text_selector = 2131099708;
        public static final int atv_grouped_section_header_text = 2131099709;
        public static final int atv_grouped_separator = 2131099710;
        public static final int atv_plain_background = 2131099711;
        public static final int atv_plain_section_header_text = 2131099712;
        public static final int atv_plain_separator = 2131099713;
        public static final int atv_subtitle_cell_detail_text = 2131099714;
        public static final int atv_subtitle_cell_detail_text_selector = 2131099715;
        public static final int atv_subtitle_cell_text = 2131099716;
        public static final int atv_subtitle_cell_text_selector = 2131099717;
        public static final int atv_value1_cell_detail_text = 2131099718;
        public static final int atv_value1_cell_detail_text_selector = 2131099719;
        public static final int atv_value1_cell_text = 2131099720;
        public static final int atv_value1_cell_title_text_selector = 2131099721;
        public static final int atv_value2_cell_detail_text = 2131099722;
        public static final int atv_value2_cell_detail_text_selector = 2131099723;
        public static final int atv_value2_cell_text = 2131099724;
        public static final int atv_value2_cell_title_text_selector = 2131099725;

        private color() {
        }
    }

    public static final class dimen {
        public static final int atv_cell_content_margin = 2131165284;
        public static final int atv_cell_default_row_height = 2131165285;
        public static final int atv_cell_disclosure_button_margin_right = 2131165286;
        public static final int atv_cell_grouped_margins = 2131165287;
        public static final int atv_default_cell_text_size = 2131165288;
        public static final int atv_grouped_section_footer_last_row_padding_bottom = 2131165289;
        public static final int atv_grouped_section_footer_padding_bottom = 2131165290;
        public static final int atv_grouped_section_footer_text_size = 2131165291;
        public static final int atv_grouped_section_header_first_row_padding_top = 2131165292;
        public static final int atv_grouped_section_header_footer_min_height = 2131165293;
        public static final int atv_grouped_section_header_footer_padding_left_right = 2131165294;
        public static final int atv_grouped_section_header_footer_padding_top_bottom = 2131165295;
        public static final int atv_grouped_section_header_padding_top = 2131165296;
        public static final int atv_grouped_section_header_text_size = 2131165297;
        public static final int atv_grouped_stroke_radius = 2131165298;
        public static final int atv_plain_header_text_size = 2131165299;
        public static final int atv_plain_section_header_height = 2131165300;
        public static final int atv_plain_section_header_padding_left = 2131165301;
        public static final int atv_plain_section_header_padding_right = 2131165302;
        public static final int atv_stroke_width = 2131165303;
        public static final int atv_subtitle_cell_detail_text_size = 2131165304;
        public static final int atv_subtitle_cell_text_size = 2131165305;
        public static final int atv_value1_cell_detail_text_size = 2131165306;
        public static final int atv_value1_cell_text_size = 2131165307;
        public static final int atv_value2_cell_details_text_size = 2131165308;
        public static final int atv_value2_cell_text_label_width = 2131165309;
        public static final int atv_value2_cell_text_size = 2131165310;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int checkmark = 2131230902;
        public static final int checkmark_highlighted = 2131230903;
        public static final int checkmark_normal = 2131230904;
        public static final int disclosure = 2131230937;
        public static final int disclosure_button = 2131230938;
        public static final int disclosure_button_normal = 2131230939;
        public static final int disclosure_button_pressed = 2131230940;
        public static final int disclosure_highlighted = 2131230941;
        public static final int disclosure_normal = 2131230942;
        public static final int group_background = 2131230951;
        public static final int plain_header_background = 2131231225;

        private drawable() {
        }
    }

    public static final class id {
        public static final int accessoryView = 2131296320;
        public static final int backgroundView = 2131296373;
        public static final int containerView = 2131296448;
        public static final int contentView = 2131296451;
        public static final int detailTextLabel = 2131296480;
        public static final int imageView = 2131296571;
        public static final int textLabel = 2131296870;

        private id() {
        }
    }

    public static final class layout {
        public static final int atv_cell_default = 2131492915;
        public static final int atv_cell_subtitle = 2131492916;
        public static final int atv_cell_value1 = 2131492917;
        public static final int atv_cell_value2 = 2131492918;
        public static final int atv_grouped_footer = 2131492919;
        public static final int atv_grouped_header = 2131492920;
        public static final int atv_plain_header_footer = 2131492921;

        private layout() {
        }
    }

    public static final class style {
        public static final int Widget = 2131886885;
        public static final int Widget_ATableViewCell = 2131886892;
        public static final int Widget_ATableViewCell_DetailTextLabel = 2131886893;
        public static final int Widget_ATableViewCell_DetailTextLabel_Subtitle = 2131886894;
        public static final int Widget_ATableViewCell_DetailTextLabel_Value1 = 2131886895;
        public static final int Widget_ATableViewCell_DetailTextLabel_Value2 = 2131886896;
        public static final int Widget_ATableViewCell_ImageView = 2131886897;
        public static final int Widget_ATableViewCell_TextLabel = 2131886898;
        public static final int Widget_ATableViewCell_TextLabel_Default = 2131886899;
        public static final int Widget_ATableViewCell_TextLabel_Subtitle = 2131886900;
        public static final int Widget_ATableViewCell_TextLabel_Value1 = 2131886901;
        public static final int Widget_ATableViewCell_TextLabel_Value2 = 2131886902;
        public static final int Widget_ATableView_Section_Grouped_Footer_TextLabel = 2131886886;
        public static final int Widget_ATableView_Section_Grouped_Header_TextLabel = 2131886887;
        public static final int Widget_ATableView_Section_Grouped_TextLabel = 2131886888;
        public static final int Widget_ATableView_Section_Plain_Header_TextLabel = 2131886889;
        public static final int Widget_ATableView_Section_Plain_TextLabel = 2131886890;
        public static final int Widget_ATableView_Section_TextLabel = 2131886891;

        private style() {
        }
    }
}
