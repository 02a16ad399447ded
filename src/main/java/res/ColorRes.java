/*
 * Gives the colour resources named int constants. Each value is a resource id to resolve through a
 * Context, not an ARGB colour. Several constants hold the same id, so changing that colour
 * resource changes every constant naming it.
 */
package res;

/** Colour resource ids (res/values/colors.xml). */
public final class ColorRes {
    /**
     * A private constructor keeps the class from being instantiated.
     */
    private ColorRes() {
    }

    /**
     * An upper-case name, but the same kind of resource id as the others.
     */
    public static final int SECTION_BACKGROUND = R.color.sectionBackground;
    public static final int accent = R.color.accent;
    public static final int carrotTint = R.color.carrotTint;
    public static final int chatActionBackground = R.color.chatActionBackground;
    public static final int chatBubbleBackground = R.color.chatBubbleBackground;
    public static final int colorDisabled = R.color.colorDisabled;
    public static final int colorEnabled = R.color.colorEnabled;
    /**
     * defaultTextColor, text and textColor all hold R.color.textColor, so they are
     * interchangeable.
     */
    public static final int defaultTextColor = R.color.textColor;
    /**
     * divider and dividerColor are the same id.
     */
    public static final int divider = R.color.divider;
    public static final int dividerColor = R.color.divider;
    public static final int excuseNoteColor = R.color.excuseNoteColor;
    /**
     * highlight and highlightColor are the same id.
     */
    public static final int highlight = R.color.highlight;
    public static final int highlightColor = R.color.highlight;
    /**
     * hint_text and light_gray keep the resource names as they are.
     */
    public static final int hint_text = R.color.hint_text;
    public static final int light_gray = R.color.light_gray;
    public static final int messageRoomDisabled = R.color.messageRoomDisabled;
    public static final int messageRoomText = R.color.messageRoomText;
    public static final int notAcceptingText = R.color.notAcceptingText;
    public static final int optionsBackground = R.color.optionsBackground;
    public static final int overlay = R.color.overlay;
    /**
     * The active and inactive page dot colours are two separate resources.
     */
    public static final int page_dot_active = R.color.page_dot_active;
    public static final int page_dot_inactive = R.color.page_dot_inactive;
    public static final int selectedText = R.color.selectedText;
    public static final int separator = R.color.separator;
    public static final int text = R.color.textColor;
    public static final int textColor = R.color.textColor;
    public static final int textFieldBackground = R.color.textFieldBackground;
    public static final int textFieldDivider = R.color.textFieldDivider;
    public static final int textSecondary = R.color.textSecondary;
    public static final int timestampText = R.color.timestampText;
    public static final int unavailableText = R.color.unavailableText;
    public static final int vpcpTint = R.color.vpcpTint;
}
