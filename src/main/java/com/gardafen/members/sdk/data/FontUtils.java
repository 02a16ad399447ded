/*
 * Wraps an SDK typeface and a pixel text size and applies them to TextViews and Paints. The in*
 * and with* methods never change the receiver; they return a new font that copies the size or the
 * face. setSize is the only mutator, so an instance shared between views changes for all of them.
 * The setFont overloads skip null views and fonts, keep the view's current face when the font has
 * none, and always pass sizes in pixels so the size is not scaled twice.
 */
package com.gardafen.members.sdk.data;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.R;

/**
 * A font: one of the SDK typefaces (GardafenSdk.effra*) and a text size in pixels. The in* and
 * with* methods return a new font with another face or size; setFont applies a font to a view.
 */
public class FontUtils {

    /** The field param that caps the font scaling of the field's text. */
    public static final String LIMIT_FONT_SCALE_PARAM = "TDFieldOptionLimitFontScale";

    /**
     * The face never changes after construction, but size can, through either setSize.
     */
    private final Typeface typeface;
    private int size;

    public FontUtils(Typeface typeface, int size) {
        this.typeface = typeface;
        this.size = size;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    /** Text size in pixels. */
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /** Sets a scaled (fractional) pixel size, rounded to whole pixels. */
    public void setSize(float size) {
        // Rounds to the nearest whole pixel, e.g. 14.6f gives 15 and 14.4f gives 14.
        this.size = Math.round(size);
    }

    public FontUtils inBold() {
        // Keeps the current size and replaces the face whatever it was, italic included; inMedium
        // and inLight do the same.
        return new FontUtils(GardafenSdk.effraBold, size);
    }

    public FontUtils inMedium() {
        return new FontUtils(GardafenSdk.effraMedium, size);
    }

    public FontUtils inLight() {
        return new FontUtils(GardafenSdk.effraLight, size);
    }

    /** The italic face of this font's weight. */
    public FontUtils inItalics() {
        Typeface italic;
        // Compares by identity with the shared SDK typefaces, so only those exact objects map to
        // their italic partners; any other face, null included, gets effraItalic.
        if (typeface != null && typeface == GardafenSdk.effraBold) {
            italic = GardafenSdk.effraBoldItalic;
        } else if (typeface != null && typeface == GardafenSdk.effraMedium) {
            italic = GardafenSdk.effraMediumItalic;
        } else if (typeface != null && typeface == GardafenSdk.effraLight) {
            italic = GardafenSdk.effraLightItalic;
        } else {
            italic = GardafenSdk.effraItalic;
        }
        return new FontUtils(italic, size);
    }

    /** The same face at the size of a dimension resource. */
    public FontUtils fontWithSize(Context context, int dimenRes) {
        // getDimensionPixelSize converts the dimension to whole pixels for the current density, so
        // the result is already a pixel size.
        return new FontUtils(typeface, context.getResources().getDimensionPixelSize(dimenRes));
    }

    public FontUtils withSmallBodySize(Context context) {
        return fontWithSize(context, R.dimen.smallBodyTextSize);
    }

    public FontUtils withMediumBodySize(Context context) {
        return fontWithSize(context, R.dimen.mediumBodyTextSize);
    }

    /** The same face at the regular body text size. */
    public FontUtils withRegularBodySize(Context context) {
        return fontWithSize(context, R.dimen.bodyTextSize);
    }

    public FontUtils withHeaderSize(Context context) {
        return fontWithSize(context, R.dimen.headerTextSize);
    }

    /** Sets the font's face and pixel size on the view. */
    public static void setFont(TextView view, FontUtils font) {
        if (view == null || font == null) return;
        // A font without a face keeps the view's existing typeface but still sets the size.
        if (font.typeface != null) view.setTypeface(font.typeface);
        // Uses COMPLEX_UNIT_PX because size is already in pixels; an sp unit here would apply the
        // user's font scale a second time.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

    /**
     * Like setFont, with the user's font scaling (already in the sp-based size) capped at
     * maxScale.
     */
    public static void setFont(TextView view, FontUtils font, float maxScale) {
        if (view == null || font == null) return;
        Configuration configuration = view.getResources().getConfiguration();
        float fontScale = configuration.fontScale;
        // At or below the cap the font is used unchanged, including a scale exactly equal to
        // maxScale.
        if (fontScale <= maxScale) {
            setFont(view, font);
            return;
        }
        // Removes the user's scale and applies the cap instead, e.g. 42 px at fontScale 1.5 with
        // maxScale 1.2 gives 42 / 1.5 × 1.2 = 33.6, rounded to 34 px.
        setFont(view, new FontUtils(font.typeface, Math.round(font.size / fontScale * maxScale)));
    }

    /** Sets only the face. */
    public static void setFont(TextView view, Typeface typeface) {
        if (view != null && typeface != null) view.setTypeface(typeface);
    }

    /** Sets the font's face and pixel size on a paint that draws text. */
    public static void setFont(Paint paint, FontUtils font) {
        if (paint == null || font == null) return;
        if (font.typeface != null) paint.setTypeface(font.typeface);
        // Paint text sizes are in pixels, so the stored size is passed as it is.
        paint.setTextSize(font.size);
    }

    /** Sets only the face on a paint. */
    public static void setFont(Paint paint, Typeface typeface) {
        if (paint != null && typeface != null) paint.setTypeface(typeface);
    }

    /** True when the field asks for capped font scaling. */
    public static boolean limitFontScale(FormField field) {
        // A null field or null params counts as no cap rather than failing.
        return field != null && field.params != null && field.params.contains(LIMIT_FONT_SCALE_PARAM);
    }
}
