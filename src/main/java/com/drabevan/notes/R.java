package com.drabevan.notes;

public final class R {
    private R() {
    }

    public static final class style {
        private style() {
        }

        public static int LumiTheme = 2131361796;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_lumi = 2131034118;
        public static int ic_reminder = 2131034119;
        public static int widget_add = 2131034133;
        public static int widget_background = 2131034134;
        public static int widget_checked = 2131034135;
        public static int widget_preview = 2131034136;
        public static int widget_unchecked = 2131034137;
    }

    public static final class layout {
        private layout() {
        }

        public static int todo_widget = 2131230729;
        public static int todo_widget_compact = 2131230730;
        public static int todo_widget_row = 2131230731;
        public static int todo_widget_row_compact = 2131230732;
        public static int todo_widget_row_stacked = 2131230733;
    }

    public static final class id {
        private id() {
        }

        public static int widget_add = 2131099739;
        public static int widget_body = 2131099740;
        public static int widget_count = 2131099741;
        public static int widget_date = 2131099742;
        public static int widget_done = 2131099743;
        public static int widget_empty = 2131099744;
        public static int widget_header = 2131099745;
        public static int widget_list = 2131099746;
        public static int widget_root = 2131099747;
        public static int widget_row = 2131099748;
        public static int widget_text = 2131099749;
        public static int widget_title = 2131099750;
    }

    public static final class string {
        private string() {
        }

        public static int widget_description = 2131296353;
        public static int widget_tall_description = 2131296354;
        public static int widget_wide_description = 2131296355;
    }

    public static final class xml {
        private xml() {
        }

        public static int share_paths = 2131492864;
        public static int todo_widget = 2131492865;
        public static int todo_widget_tall = 2131492866;
        public static int todo_widget_wide = 2131492867;
    }
}
