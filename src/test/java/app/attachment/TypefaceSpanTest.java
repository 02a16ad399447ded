/*
 * Runs TypefaceSpan on a bare TextPaint under Robolectric and checks the text skew it leaves
 * behind.
 */
package app.attachment;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Typeface;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // needs no start-up of the program
public class TypefaceSpanTest {

    @Test
    public void slantsTextWhenTheNewTypefaceLacksItalic() {
        TextPaint paint = new TextPaint();
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));

        new TypefaceSpan(Typeface.DEFAULT).updateDrawState(paint);

        // The paint asked for italic and the span's typeface has none, so the slant is faked with
        // a skew of -0.25, while the new typeface is still set.
        assertEquals(-0.25f, paint.getTextSkewX(), 0f);
        assertEquals(Typeface.DEFAULT, paint.getTypeface());
    }

    @Test
    public void keepsPlainPaintUnslanted() {
        TextPaint paint = new TextPaint();

        new TypefaceSpan(Typeface.DEFAULT).updateMeasureState(paint);

        // A paint with no italic style gets no skew.
        assertEquals(0f, paint.getTextSkewX(), 0f);
    }
}
