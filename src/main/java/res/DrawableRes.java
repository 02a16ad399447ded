package res;

/** Drawable resource ids. */
public final class DrawableRes {
    private DrawableRes() {
    }

    public static final int CTA_BACKGROUND = R.drawable.cta_background;
    public static final int ICON_SELECTED = R.drawable.icon_selected;
    public static final int ICON_UNSELECTED = R.drawable.icon_unselected;
    public static final int activate_button_icon = R.drawable.activate_button_icon;
    public static final int addPhotoIcon = R.drawable.add_photo_icon;
    public static final int attach_icon = R.drawable.attach_icon;
    public static final int backArrowIcon = R.drawable.back_arrow_icon;
    public static final int background = R.drawable.background;
    public static final int callIcon = R.drawable.call_icon;
    public static final int centeredIcon = R.drawable.centered_icon;
    public static final int checkBackground = R.drawable.check_background;
    public static final int checkMark = R.drawable.check_mark;
    public static final int checkedIcon = R.drawable.checked_icon;
    public static final int chevron = R.drawable.chevron;
    public static final int chooseExistingPhotoIcon = R.drawable.choose_existing_photo_icon;
    public static final int chooseFileIcon = R.drawable.choose_file_icon;
    public static final int clickOverlayBackground = R.drawable.click_overlay_background;
    public static final int errorIcon = R.drawable.error_icon;
    public static final int expandArrow = R.drawable.expand_arrow;
    public static final int fabDefaultImage = R.drawable.fab_default_image;
    public static final int faxIcon = R.drawable.fax_icon;
    public static final int fieldBackground = R.drawable.field_background;
    public static final int filledIcon = R.drawable.filled_icon;
    public static final int focusHighlightBackground = R.drawable.focus_highlight_background;
    public static final int footer_button_background = R.drawable.footer_button_background;
    public static final int fullSizeIcon = R.drawable.full_size_icon;
    public static final int icBack = R.drawable.ic_back;
    public static final int icClose = R.drawable.ic_close;
    public static final int icCloseType2 = R.drawable.ic_close_type2;
    public static final int icMenu = R.drawable.ic_menu;
    public static final int icSend = R.drawable.ic_send;
    public static final int ic_file_audio = R.drawable.ic_file_audio;
    public static final int ic_file_doc = R.drawable.ic_file_doc;
    public static final int ic_file_generic = R.drawable.ic_file_generic;
    public static final int ic_file_pdf = R.drawable.ic_file_pdf;
    public static final int ic_file_xls = R.drawable.ic_file_xls;
    public static final int ic_form_field_cell_status = R.drawable.ic_form_field_cell_status;
    public static final int ic_forward = R.drawable.ic_forward;
    public static final int ic_tdforms_nav_cell_notification = R.drawable.ic_tdforms_nav_cell_notification;
    public static final int icon_button_background = R.drawable.icon_button_background;
    public static final int leadingIcon = R.drawable.leading_icon;
    public static final int location_icon = R.drawable.location_icon;
    public static final int login_button_icon = R.drawable.login_button_icon;
    public static final int micActive = R.drawable.mic_active;
    public static final int micIdle = R.drawable.mic_idle;
    public static final int navButtonIcon = R.drawable.nav_button_icon;
    public static final int nonFocusableIcon = R.drawable.non_focusable_icon;
    public static final int notificationIcon = R.drawable.notification_icon;
    public static final int passwordShowHideIcon = R.drawable.password_show_hide_icon;
    public static final int passwordShowIcon = R.drawable.password_show_icon;
    public static final int people_icon = R.drawable.people_icon;
    public static final int photoPlaceholder = R.drawable.photo_placeholder;
    public static final int rowBackground = R.drawable.row_background;
    public static final int scrollButtonBackground = R.drawable.scroll_button_background;
    public static final int scrollToBottomIcon = R.drawable.scroll_to_bottom_icon;
    public static final int selector_transparent_bg = R.drawable.selector_transparent_bg;
    public static final int sendIcon = R.drawable.send_icon;
    public static final int tab_item_bg = R.drawable.tab_item_bg;
    public static final int takePhotoIcon = R.drawable.take_photo_icon;
    public static final int textBackground = R.drawable.text_background;
    public static final int thumbnailPlaceholder = R.drawable.thumbnail_placeholder;
    public static final int ttsOff = R.drawable.tts_off;
    public static final int ttsOn = R.drawable.tts_on;
    public static final int cta_icon_left_background = R.drawable.cta_icon_left_background;
}
