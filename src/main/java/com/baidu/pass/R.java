package com.baidu.pass;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int pass_base_ui_dialog_bg_color = 0x7f060058;

        public static final int pass_base_ui_dialog_bg_dark_color = 0x7f060059;

        public static final int pass_base_ui_dialog_content_text_color = 0x7f06005a;

        public static final int pass_base_ui_dialog_content_text_dark_color = 0x7f06005b;

        public static final int pass_base_ui_dialog_negative_btn_text_color = 0x7f06005c;

        public static final int pass_base_ui_dialog_negative_btn_text_dark_color = 0x7f06005d;

        public static final int pass_base_ui_dialog_positive_btn_text_color = 0x7f06005e;

        public static final int pass_base_ui_dialog_positive_btn_text_dark_color = 0x7f06005f;

        public static final int pass_base_ui_dialog_split_line_color = 0x7f060060;

        public static final int pass_base_ui_dialog_split_line_dark_color = 0x7f060061;

        public static final int pass_base_ui_dialog_title_dark_text_color = 0x7f060062;

        public static final int pass_base_ui_dialog_title_text_color = 0x7f060063;
    }

    public static final class drawable {
        private drawable() {}

        public static final int pass_base_ui_common_dialog_bg = 0x7f0800d0;

        public static final int pass_base_ui_common_dialog_dark_bg = 0x7f0800d1;
    }

    public static final class id {
        private id() {}

        public static final int negative_btn = 0x7f0a014c;

        public static final int pass_base_ui_dialog_content = 0x7f0a0175;

        public static final int pass_base_ui_dialog_horizontal_split_line = 0x7f0a0176;

        public static final int pass_base_ui_dialog_root_view = 0x7f0a0177;

        public static final int pass_base_ui_dialog_title = 0x7f0a0178;

        public static final int pass_base_ui_dialog_vertical_split_line = 0x7f0a0179;

        public static final int pass_base_ui_first_btn_layout = 0x7f0a017a;

        public static final int positive_btn = 0x7f0a0192;
    }

    public static final class layout {
        private layout() {}

        public static final int pass_sdk_base_ui_common_dialog = 0x7f0d0066;
    }

    public static final class style {
        private style() {}

        public static final int pass_base_ui_common_dialog_style = 0x7f1301ac;
    }
}
