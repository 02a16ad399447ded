/*
 * Builds FontUtils objects for each named text role by pairing one of the SDK's typefaces (effra,
 * effraLight, effraMedium, effraBold) with a pixel size read from dimension resources through
 * GardafenSdk.getContext(). The base builders (regularFont, lightFont, mediumFont, boldFont and
 * the two large variants) create a new FontUtils on every call. The role methods derive from them
 * by changing size through withSmallBodySize, withMediumBodySize, withHeaderSize or fontWithSize
 * with a DimenRes id. fontForKey maps string keys onto these methods. Every builder dereferences
 * the context, so an SDK context must be set before any of them runs.
 */
package app.attachment;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FontUtils;
import res.DimenRes;

public final class AppFonts {

    /**
     * The medium and the regular body font, built when this class is first used (the SDK context
     * is set by then); without a context they stay null until that use.
     */
    public static FontUtils MEDIUM_FONT;
    public static FontUtils REGULAR_FONT_SPEC;

    static {
        // Every builder calls getContext().getResources(), so this guard keeps class
        // initialization from throwing when no context is set yet.
        if (GardafenSdk.getContext() != null) {
            MEDIUM_FONT = mediumFont();
            REGULAR_FONT_SPEC = regularFont();
        }
    }

    /**
     * The medium face at body size, resized by FontUtils to the small body size for the current
     * context.
     */
    public static FontUtils cellActionButtonFont() { return mediumFont().withSmallBodySize(GardafenSdk.getContext()); }

    /**
     * The three private dialog fonts are reachable from outside only through their fontForKey
     * keys.
     */
    private static FontUtils dialogButtonFont() {
        return boldFont().fontWithSize(GardafenSdk.getContext(), DimenRes.dialogTextSize);
    }

    private static FontUtils dialogTextFont() {
        return regularFont().fontWithSize(GardafenSdk.getContext(), DimenRes.dialogTextSize);
    }

    private static FontUtils dialogTitleFont() {
        return mediumFont().fontWithSize(GardafenSdk.getContext(), DimenRes.dialogTitleTextSize);
    }

    /**
     * Error text uses the plain medium face at body size, with no resizing.
     */
    public static FontUtils errorFont() { return mediumFont(); }

    public static FontUtils fieldBodyFont() { return regularFont(); }

    public static FontUtils fieldHeaderFont() {
        return regularFont().withHeaderSize(GardafenSdk.getContext());
    }

    public static FontUtils fieldTitleLabelFont() { return regularFont(); }

    /**
     * Resolves a string key to a fresh font. The "_medium_size" and "_in_bold" keys apply one more
     * FontUtils step to a base font; for example, "field_body_font_in_bold" gives
     * regularFont().inBold(). A null key throws NullPointerException, because a switch on a String
     * calls hashCode.
     */
    public static FontUtils fontForKey(String key) {
        switch (key) {
            case "bold_font":
                return boldFont();
            case "cell_to_action_button_font":
                return cellActionButtonFont();
            case "dialog_button_font":
                return dialogButtonFont();
            case "dialog_text_font":
                return dialogTextFont();
            case "dialog_title_font":
                return dialogTitleFont();
            case "error_font":
                return errorFont();
            case "field_body_font":
                return fieldBodyFont();
            case "field_body_font_in_bold":
                return fieldBodyFont().inBold();
            case "field_header_font":
                return fieldHeaderFont();
            case "field_title_label_font":
                return fieldTitleLabelFont();
            case "form_cell_subtitle_font":
                return formCellSubtitleFont();
            case "initials_font":
                return initialsFont();
            case "light_font":
                return lightFont();
            case "light_font_medium_size":
                return lightFont().withMediumBodySize(GardafenSdk.getContext());
            case "list_cell_subtitle_font":
                return listCellSubtitleFont();
            case "list_cell_title_font":
                return listCellTitleFont();
            case "medium_font":
                return mediumFont();
            case "medium_font_medium_size":
                return mediumFont().withMediumBodySize(GardafenSdk.getContext());
            case "message_body_font":
                return messageBodyFont();
            case "message_header_title_font":
                return messageHeaderTitleFont();
            case "message_subtitle_font":
                return messageSubtitleFont();
            case "message_thread_date_font":
                return messageThreadDateFont();
            case "message_thread_name_font":
                return messageThreadNameFont();
            case "message_thread_sublabel_font":
                return messageThreadSublabelFont();
            case "message_title_font":
                return messageTitleFont();
            case "pin_button_font":
                return pinButtonFont();
            case "regular_font":
                return regularFont();
            case "regular_font_medium_size":
                return regularFont().withMediumBodySize(GardafenSdk.getContext());
            case "slider_option_font":
                return sliderOptionFont();
            case "tag_label_font":
                return tagLabelFont();
            // An unknown key falls back to the regular body font instead of failing, so a
            // misspelled key silently renders in regular type.
            default:
                return regularFont();
        }
    }

    /**
     * Form cell subtitles share the light face at body size.
     */
    public static FontUtils formCellSubtitleFont() { return lightFont(); }

    public static FontUtils initialsFont() { return boldFont(); }

    /** Font of the navigation bar and modal titles: the regular face at header size. */
    public static FontUtils getTitleFont() { return regularFont().withHeaderSize(GardafenSdk.getContext()); }

    /** Font of the navigation bar and modal buttons. */
    public static FontUtils getButtonFont() { return regularFont(); }

    /**
     * A new object on each call, sized by getDimensionPixelSize, which converts the bodyTextSize
     * dimension to whole pixels for the current display.
     */
    public static FontUtils lightFont() {
        return new FontUtils(
                GardafenSdk.effraLight,
                GardafenSdk.getContext().getResources().getDimensionPixelSize(DimenRes.bodyTextSize));
    }

    public static FontUtils listCellSubtitleFont() {
        return regularFont().withMediumBodySize(GardafenSdk.getContext());
    }

    public static FontUtils listCellTitleFont() {
        return mediumFont().withMediumBodySize(GardafenSdk.getContext());
    }

    public static FontUtils mediumFont() {
        return new FontUtils(
                GardafenSdk.effraMedium,
                GardafenSdk.getContext().getResources().getDimensionPixelSize(DimenRes.bodyTextSize));
    }

    /**
     * Resolves through fieldBodyFont to regularFont, so changing the field body font also changes
     * message bodies.
     */
    public static FontUtils messageBodyFont() { return fieldBodyFont(); }

    public static FontUtils messageHeaderTitleFont() {
        return mediumFont().withMediumBodySize(GardafenSdk.getContext());
    }

    public static FontUtils messageSubtitleFont() { return regularFont(); }

    public static FontUtils messageThreadDateFont() {
        return regularFont().withSmallBodySize(GardafenSdk.getContext());
    }

    public static FontUtils messageThreadNameFont() { return regularFont(); }

    public static FontUtils messageThreadSublabelFont() {
        return regularFont().withSmallBodySize(GardafenSdk.getContext());
    }

    public static FontUtils messageTitleFont() { return regularFont(); }

    /**
     * The light face resized to the pinButtonTextSize dimension.
     */
    public static FontUtils pinButtonFont() {
        return lightFont().fontWithSize(GardafenSdk.getContext(), DimenRes.pinButtonTextSize);
    }

    /**
     * The base for most role methods; callers get their own instance, so resizing one result does
     * not affect another.
     */
    public static FontUtils regularFont() {
        return new FontUtils(
                GardafenSdk.effra,
                GardafenSdk.getContext().getResources().getDimensionPixelSize(DimenRes.bodyTextSize));
    }

    /**
     * The regular face resized to the altTextSize dimension through fontWithSize.
     */
    public static FontUtils regularFontAltSize() {
        return regularFont().fontWithSize(GardafenSdk.getContext(), DimenRes.altTextSize);
    }

    /**
     * The regular face resized to the customTextSize dimension through fontWithSize.
     */
    public static FontUtils regularFontCustomSize() {
        return regularFont().fontWithSize(GardafenSdk.getContext(), DimenRes.customTextSize);
    }

    /**
     * Built directly at largeBodyTextSize rather than by resizing regularFont, so no body-size
     * instance is created first.
     */
    public static FontUtils regularFontLarge() {
        return new FontUtils(
                GardafenSdk.effra,
                GardafenSdk.getContext().getResources().getDimensionPixelSize(DimenRes.largeBodyTextSize));
    }

    public static FontUtils sliderOptionFont() {
        return regularFont().withSmallBodySize(GardafenSdk.getContext());
    }

    /**
     * The medium face resized to the tagLabelTextSize dimension.
     */
    public static FontUtils tagLabelFont() {
        return mediumFont().fontWithSize(GardafenSdk.getContext(), DimenRes.tagLabelTextSize);
    }

    /**
     * Initials and the "bold_font" key both resolve here.
     */
    public static FontUtils boldFont() {
        return new FontUtils(
                GardafenSdk.effraBold,
                GardafenSdk.getContext().getResources().getDimensionPixelSize(DimenRes.bodyTextSize));
    }

    public static FontUtils boldFontLarge() {
        return new FontUtils(
                GardafenSdk.effraBold,
                GardafenSdk.getContext().getResources().getDimensionPixelSize(DimenRes.largeBodyTextSize));
    }

}
