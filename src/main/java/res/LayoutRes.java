package res;

/** Layout resource ids. */
public final class LayoutRes {
    private LayoutRes() {
    }

    public static final int FIELD_ROW = R.layout.table_row;
    public static final int PHARMACY_ROW = R.layout.table_row;
    public static final int cell_pharmacy = R.layout.cell_pharmacy;
    public static final int dropdownItem = R.layout.dropdown_item;
    public static final int field_row = R.layout.field_row;
    public static final int filterHeaderRow = R.layout.filter_header_row;
    public static final int message_row_content = R.layout.message_row_content;
    public static final int navigationController = R.layout.navigation_controller;
    public static final int optionRow = R.layout.option_row;
    public static final int providerRow = R.layout.provider_row;
    public static final int screen = R.layout.screen;
    public static final int screenEmbedded = R.layout.screen_embedded;
    public static final int screenLayout = R.layout.screen_layout;
    public static final int screenStickyFooter = R.layout.screen_sticky_footer;
    public static final int singleChoiceRow = R.layout.single_choice_row;
    public static final int vw_calendar_picker = R.layout.vw_calendar_picker;
    public static final int webModal = R.layout.web_modal;
    public static final int dialogChoice = R.layout.dialog_choice;
    public static final int cta_field_view = R.layout.cta_field_view;
    public static final int bottom_warning_view = R.layout.bottom_warning_view;
    public static final int control_buttons = R.layout.control_buttons;
    public static final int main_preview_container = R.layout.main_preview_container;
    public static final int thumbnail_container = R.layout.thumbnail_container;
    public static final int optionsDialog = R.layout.options_dialog;
    public static final int alertDialog = R.layout.alert_dialog;
}
