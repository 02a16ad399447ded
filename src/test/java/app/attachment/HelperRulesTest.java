package app.attachment;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.attachment.CreditCardDetector.CardType;

/** The helpers' rules that jobs rest on: the card brand from its first digits, and the server's colours. */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

    @Test
    public void cardBrandFromItsFirstDigits() {
        assertEquals(CardType.VISA, CreditCardDetector.detectCardType("4111 1111 1111 1111"));
        assertEquals(CardType.AMEX, CreditCardDetector.detectCardType("3782-822463-10005"));
        assertEquals(CardType.MASTERCARD, CreditCardDetector.detectCardType("2221000000000009"));
        assertEquals(CardType.UNKNOWN, CreditCardDetector.detectCardType("2721000000000000"));
        assertEquals(CardType.DISCOVER, CreditCardDetector.detectCardType("6221260000000000"));
        assertEquals(CardType.UNKNOWN, CreditCardDetector.detectCardType("62"));
    }

    @Test
    public void serverColoursWithOrWithoutHashNamesAndFallback() {
        assertEquals(0xFF336699, ColorUtils.parseColor(RuntimeEnvironment.getApplication(), "#336699"));
        assertEquals(0x80336699, ColorUtils.parseColor(RuntimeEnvironment.getApplication(), "80336699"));
        assertEquals(Color.RED, ColorUtils.parseColor(RuntimeEnvironment.getApplication(), "red"));
        android.content.Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getColor(com.gardafen.members.sdk.R.color.accent), ColorUtils.parseColor(app, "accent"));
        assertEquals(7, ColorUtils.parseColor("not a colour", 7));
    }
}
