package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.gardafen.members.sdk.StartTest;

import org.junit.Test;

import app.attachment.FormFieldView;

/** What list rows show, signed in from the start: provider rows their names, an empty list its text and no spinner. */
public class RowsAndEmptyListTest extends MessagesSteps {

    @Test
    public void providerRowsShowTheirNames() throws Exception {
        find(activity.getWindow().getDecorView(), "requestVisitButton").performClick();
        StartTest.idleUntil(() -> top() instanceof LocationSearchController);
        LocationSearchController search = (LocationSearchController) top();
        ((FormFieldView) search.fieldViews.get("state")).setFieldValue("Tex");
        for (int i = 0; i < search.adapter.getCount(); i++)
            if (search.getOptionText(i).equals("Texas")) search.selectOption(i);
        search.fieldViews.get("searchButton").performClick();
        StartTest.idleUntil(() -> "ConsultationProviders".equals(top().screenData.name) && row("Dr. Ana Lopez") != null);
        // the row code writes the name to the row's nameLabel, the specialty under it
        assertNotNull(row("Dr. Ana Lopez"));
        assertTrue(texts(row("Dr. Ana Lopez")).contains("General Medicine"));
        assertNotNull(row("Dr. Ben Okafor"));
    }

    @Test
    public void emptyListShowsItsTextAndNoSpinner() throws Exception {
        find(activity.getWindow().getDecorView(), "consentersButton").performClick();
        StartTest.idleUntil(() -> top() instanceof AuthorizedConsenterListScreen);
        StartTest.idleUntil(() -> texts(top().getScreenView()).contains("You have no authorized consenters yet."));
        assertTrue(texts(top().getScreenView()).contains("You have no authorized consenters yet."));
        assertNotEquals(View.VISIBLE, ((ListScreen) top()).loadingView.getVisibility());
        assertEquals(0, ((ListScreen) top()).rowItems.size());
    }
}
