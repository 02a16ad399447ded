/*
 * Shared steps for visit-request tests, built on the press, fill, find, pick and idleUntil helpers
 * of AppSteps. Each step starts on the screen where the previous one ended. chooseProvider leads
 * from home through the location search to a provider, and payByCard carries the visit form to the
 * summary. attachPhoto drives the photo modal, and refused checks that a rejected press leaves the
 * screen unchanged.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.gardafen.members.sdk.views.PhotoPickerImageView;
import com.gardafen.members.sdk.views.rows.TableRow;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The steps of a visit request from the home screen, signed in as jane.doe. */
public abstract class VisitSteps extends AppSteps {

    /** The program refuses the press: it shows the error and stays on the screen. */
    protected void refused(String field, String error) throws InterruptedException {
        // The screen name is kept before the click, so the last assertion can prove that the
        // refusal did not navigate.
        String name = top().screenData.name;
        top().fieldViews.get(field).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(error, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // This clears the recorded dialogs, so a later getLatestAlertDialog check waits for a new
        // dialog instead of finding this one again.
        ShadowDialog.reset();
        assertEquals(name, top().screenData.name);
    }

    /** From home, with a home button, to the first screen after picking the provider in the state. */
    protected void chooseProvider(String button, String search, String state, String provider, String next, String method) throws Exception {
        press(button, search);
        LocationSearchController searchScreen = (LocationSearchController) top();
        // Only the first three letters are typed, for example "Tex" for "Texas", so that the
        // search lists suggestions. The loop then selects the option whose full text matches
        // exactly.
        fill("state", state.substring(0, 3));
        for (int i = 0; i < searchScreen.adapter.getCount(); i++) {
            if (searchScreen.getOptionText(i).equals(state)) searchScreen.selectOption(i);
        }
        // A null method leaves the communication method as the screen sets it.
        if (method != null) fill("communication_method", method);
        press("searchButton", "ConsultationProviders");
        // With a null provider the step ends on the provider list without picking one.
        if (provider == null) return;
        fill("search_field", provider);
        idleUntil(() -> true);
        // The first TableRow in the window is clicked, so the search text must narrow the list to
        // the wanted provider first.
        find(activity.getWindow().getDecorView(), v -> v instanceof TableRow).performClick();
        idleUntil(() -> next.equals(top().screenData.name));
        assertEquals(next, top().screenData.name);
    }

    /** From the visit form, paid by card, to the summary. */
    protected void payByCard() throws InterruptedException {
        press("nextButton", "ConsultationPayment");
        fill("cc_info.masked_card_number", "4111 1111 1111 1111");
        press("cardButton", "ConsultationConfirmation");
    }

    /** A photo picked from the device into the screen's photo picker, named and added in the photo modal. */
    protected void attachPhoto(String picker) throws Exception {
        // The picker field's PhotoPickerImageView is tapped, and "Choose Existing Photo" is
        // answered with a PNG named rash.png. The photo modal then names and adds it.
        pick(find(top().fieldViews.get(picker), v -> v instanceof PhotoPickerImageView), "Choose Existing Photo", "rash.png", PNG);
        addPicked(PhotoUploadViewController.class, "Rash");
        // The step ends only when the photo modal has closed, so callers continue on the screen
        // underneath.
        idleUntil(() -> activity.navigationController.modalScreen == null);
    }
}
