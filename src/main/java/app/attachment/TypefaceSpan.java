package app.attachment;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Applies the given typeface to the text. Bold or italic style of the current paint that the
 * typeface lacks is kept by faking it.
 */
public final class TypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public TypefaceSpan( final Typeface typeface) {
        this.typeface = typeface;
    }

    private void applyTypeface( final Paint p) {
        final Typeface oldTypeface = p.getTypeface();
        // A null paint typeface counts as normal style (0).
        final int oldStyle = oldTypeface != null ? oldTypeface.getStyle() : 0;
        // Style bits the old paint had but the new typeface lacks; e.g. old BOLD_ITALIC with a
        // plain new typeface gives fake = BOLD | ITALIC.
        final int fake = oldStyle & ~typeface.getStyle();

        if ((fake & Typeface.BOLD) != 0) {
            p.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            // Negative skew slants glyphs to the right to imitate italic.
            p.setTextSkewX(-0.25f);
        }

        p.setTypeface(typeface);
    }

    @Override
    public void updateDrawState( final TextPaint tp) {
        applyTypeface( tp);
    }

    /**
     * Applied in measuring too so widths match the drawn text, including the fake bold.
     */
    @Override
    public void updateMeasureState( final TextPaint p) {
        applyTypeface( p);
    }
}
