/*
 * Checks row contents on signed-in screens: a provider search's rows carry each provider's name
 * and specialty, and a list with no items shows its empty text with its loading view not visible
 * and no row items.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

/** What list rows show, signed in from the start: provider rows their names, an empty list its text and no spinner. */
public class RowsAndEmptyListTest extends VisitSteps {

    @Test
    public void providerRowsShowTheirNames() throws Exception {
        chooseProvider("requestConsultButton", "ConsultSearch", "Texas", null, null, null);
        // Rows arrive only after the search answers, so the test waits for the named row before
        // reading its texts.
        idleUntil(() -> row("Dr. Ana Lopez") != null);
        // the row code writes the name to the row's nameLabel, the specialty under it
        assertNotNull(row("Dr. Ana Lopez"));
        assertTrue(texts(row("Dr. Ana Lopez")).contains("General Medicine"));
        assertNotNull(row("Dr. Ben Okafor"));
    }

    @Test
    public void emptyListShowsItsTextAndNoSpinner() throws Exception {
        press("consentersButton", AuthorizedConsenterListScreen.class);
        idleUntil(() -> texts(top().getScreenView()).contains("You have no authorized consenters yet."));
        assertTrue(texts(top().getScreenView()).contains("You have no authorized consenters yet."));
        // assertNotEquals lets both GONE and INVISIBLE pass; only a visible spinner fails.
        assertNotEquals(View.VISIBLE, ((ListScreen) top()).loadingView.getVisibility());
        assertEquals(0, ((ListScreen) top()).rowItems.size());
    }
}
