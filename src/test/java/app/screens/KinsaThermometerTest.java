/*
 * Tests, under Robolectric, the home screen's path to a thermometer app's readings. `install`
 * registers a fake app package at a chosen version, and `getData` walks from the home button to
 * the data screen and presses its get-data button. Each test then checks one outcome: the request
 * intent sent out, the readings a reply broadcast delivers, an update prompt for an older version,
 * or an error when nothing is installed. `install` must run before `getData`, because the screen
 * looks the app up at the moment the button is pressed.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The Kinsa thermometer's data, asked from the Kinsa app (5.4.0 or later) from the home screen. */
public class KinsaThermometerTest extends AppSteps {

    /**
     * Adds the package with the given version name, then a data activity that answers the request
     * action. Implicit `startActivity` intents resolve only to filters holding `CATEGORY_DEFAULT`,
     * so the request would find no handler without that category.
     */
    private void install(String versionName) throws Exception {
        PackageInfo kinsa = new PackageInfo();
        kinsa.packageName = "com.kinsa.app";
        kinsa.versionName = versionName;
        shadowOf(activity.getPackageManager()).installPackage(kinsa);
        ComponentName data = new ComponentName("com.kinsa.app", "com.kinsa.app.DataActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(data);
        IntentFilter filter = new IntentFilter("com.kinsa.app.intent.action.REQUEST_DATA");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(data, filter);
    }

    /** Opens the data screen from the home screen and presses its get-data button. */
    private void getData() throws Exception {
        // With activity checking on, starting an intent that resolves to nothing throws instead of
        // being recorded. That is how the not-installed test reaches its error dialog.
        shadowOf(activity.getApplication()).checkActivities(true); // as a device: no app, no activity
        find(activity.getWindow().getDecorView(), "kinsaButton").performClick();
        idleUntil(() -> top() instanceof KinsaDataScreen);
        // The prompt text confirms the screen starts with no readings loaded.
        assertTrue(texts(top().contentLayout).contains("Take your temperature with the Kinsa app, then get the readings here."));
        top().fieldViews.get("get_kinsa_data_button").performClick();
        idleUntil(() -> true);
    }

    /**
     * Texts of the most recently shown dialog; throws a `NullPointerException` when no dialog has
     * been shown.
     */
    private static java.util.List<String> alertTexts() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void kinsaAppIsOpenedToSendItsData() throws Exception {
        install("5.4.0");
        getData();
        // The recorded intent is the request itself. Its reply action is the app's package name
        // with "com." removed plus a fixed suffix, so a package "com.a.b" expects
        // "a.b.intent.action.DATA_RECEIVED".
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.kinsa.app.intent.action.REQUEST_DATA", sent.getAction());
        assertEquals("1.0", sent.getStringExtra("version"));
        assertEquals(activity.getPackageName().replace("com.", "") + ".intent.action.DATA_RECEIVED", sent.getStringExtra("action"));
        // No dialog means the app was found and judged new enough.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void readingsSentBackByTheKinsaAppAreListedSentAndDeleted() throws Exception {
        install("5.4.0");
        getData();
        // Pausing and stopping puts the screen in the background, so the reply arrives while it is
        // not resumed and must still be there after `start().resume()`.
        controller.pause().stop(); // the Kinsa app is open; it answers with eleven readings, in °C
        JSONArray entries = new JSONArray();
        // Readings run from 36.5 °C (i = 0) to 37.5 °C (i = 10) in steps of 0.1, one per hour,
        // with the last being the newest.
        for (int i = 0; i < 11; i++)
            entries.put(new JSONObject().put("degreesCelsius", 36.5 + i / 10.0)
                    .put("timestamp", String.format("2026-05-10T%02d:00:00.000Z", i)));
        // Built the same way as the action extra checked in the first test. `setPackage` limits
        // delivery to this app's own receivers.
        String reply = activity.getPackageName().replace("com.", "") + ".intent.action.DATA_RECEIVED";
        activity.sendBroadcast(new Intent(reply).setPackage(activity.getPackageName())
                .putExtra("data", new JSONObject().put("entries", entries).toString()));
        // Runs the receiver before the screen resumes.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        controller.start().resume();
        idleUntil(() -> top().fieldViews.get("kinsa_data_text").getVisibility() == View.VISIBLE);

        // the newest nine in °F, the two older ones summed up
        String shown = top().screenData.fieldForFieldName("kinsa_data_text").text;
        // In °F, 37.5 gives 99.5 and 36.7 gives 98.06, shown as 98.1; the older 36.6 gives 97.88,
        // shown as 97.9. The nine shown are therefore i = 2 to 10, and i = 0 and 1 fall into the
        // summary line.
        assertTrue(shown, shown.contains("99.5&deg;") && shown.contains("98.1&deg;") && !shown.contains("97.9&deg;"));
        assertTrue(shown, shown.contains("<li>2 more entries since"));

        top().fieldViews.get("send_kinsa_data_button").performClick();
        // All eleven readings are sent, not only the nine listed.
        idleUntil(() -> texts(top().contentLayout).contains("Your care team has 11 of your readings."));
        assertTrue(texts(top().contentLayout).contains("Your care team has 11 of your readings."));

        top().fieldViews.get("delete_kinsa_data_button").performClick();
        // Deleting asks for confirmation in a dialog first.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete Kinsa Data").performClick();
        // The readings are held in a static field of the screen class, so deleting must null that
        // field as well as bring back the empty prompt.
        idleUntil(() -> KinsaDataScreen.kinsaJson == null
                && texts(top().contentLayout).contains("Take your temperature with the Kinsa app, then get the readings here."));
        assertNull(KinsaDataScreen.kinsaJson);
        assertEquals(View.GONE, top().fieldViews.get("kinsa_data_text").getVisibility());
    }

    @Test
    public void olderKinsaAppIsToBeUpdatedFirst() throws Exception {
        // A pre-release name that sorts below 5.4.0 must still count as too old.
        install("5.3.9-beta");
        getData();
        // No request is started when the version is too old.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(alertTexts().contains("Kinsa needs to be updated"));
        assertTrue(alertTexts().contains("Please update the Kinsa app so it's compatible with the Gardafen Members app"));
        // No store app is registered, so checking is turned off to let the store intent be
        // recorded rather than throw.
        shadowOf(activity.getApplication()).checkActivities(false); // the store's page opens
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Update Kinsa App").performClick();
        assertEquals("market://details?id=com.kinsa.app", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutTheKinsaAppTheProgramSaysItCannotOpenIt() throws Exception {
        // Without `install`, the request resolves to nothing and, with checking on, fails.
        getData();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(alertTexts().toString(), alertTexts().contains("Error: Unable to open Kinsa app"));
    }
}
