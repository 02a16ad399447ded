/*
 * Drives the pharmacy screens through the AppSteps helpers: each test presses through search, list
 * or detail screens, then reads the saved pharmacies from the top screen's screen_data.
 * chooseFromTheList is the shared start of three tests and leaves a PharmacyListController holding
 * one saved pharmacy. The map test uses PharmacyTest's MapRenderer together with the Geocoder
 * shadow declared here, so marker titles and coordinates come from those shadows, and the shadow
 * also records whether any lookup ran on the main thread.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import com.gardafen.members.sdk.views.FormFieldView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.screen.BaseScreen;

/** Pharmacies by kind, chosen from a templated list, added from the saved ones, removed from its details, shown on a map. */
public class PharmacyJobsTest extends AppSteps {

    /**
     * Collects pharmacy_nm from each entry of the top screen's pharmacies array, in array order.
     * It requires the top screen to carry screen_data with that array; an entry without a name
     * adds an empty string.
     */
    private List<String> saved() {
        JSONArray pharmacies = ((JSONObject) top().screenData.data.get("screen_data")).optJSONArray("pharmacies");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < pharmacies.length(); i++) names.add(pharmacies.optJSONObject(i).optString("pharmacy_nm"));
        return names;
    }

    /** From the search, "garden" as a templated list; Cambridge Garden Pharmacy picked and chosen. */
    private void chooseFromTheList() throws InterruptedException {
        press("findPharmacyButton", PharmacySearchScreen.class);
        ((FormFieldView) top().fieldViews.get("term")).setTextValue("garden");
        // press waits until a PharmacyMapField screen is on top, so the row lookup below runs
        // against the templated results.
        press("listSearchButton", PharmacyMapField.class);
        find(top().getScreenView(), "pharmacy_P4").performClick();
        press("submit", PharmacyListController.class);
    }

    @Test
    public void aKindOfPharmacyOpensItsPharmacies() throws Exception {
        press("findPharmacyButton", PharmacySearchScreen.class);
        press("browseButton", PharmacySectionsFragment.class);
        idleUntil(() -> row("Mail order") != null);
        // The kind's row states its count; the map fragment opened from it must list Beacon Hill
        // Apothecary and leave out Garden Street Pharmacy.
        assertTrue(texts(row("Mail order")).contains("1 pharmacy"));
        row("Mail order").performClick();
        idleUntil(() -> top() instanceof PharmacyMapFragment && row("Beacon Hill Apothecary") != null);
        assertEquals(null, row("Garden Street Pharmacy"));
    }

    @Test
    public void pharmacyChosenFromTheTemplatedListAndOneAddedAreSaved() throws Exception {
        chooseFromTheList();
        assertEquals(List.of("Cambridge Garden Pharmacy"), saved());

        tap(top().getScreenView(), "Add a Pharmacy");
        idleUntil(() -> top() instanceof PhoneFormatScreen);
        String[][] values = {{"pharmacy_nm", "Corner Pharmacy"}, {"address.address_line1", "5 Elm St"}, {"address.city", "Cambridge"},
                {"address.state_province", "MA"}, {"address.postal", "02139"}, {"phone_faxes.0.phone_number", "(617) 555-0199"}};
        for (String[] value : values) ((FormFieldView) top().fieldViews.get(value[0])).setTextValue(value[1]);
        BaseScreen form = top();
        // The response object is captured before saving: the wait below ends once the screen holds
        // a different object, meaning the save has answered, and only then is going back safe.
        Object opened = form.response;
        form.fieldViews.get("saveButton").performClick();
        idleUntil(() -> form.response != opened); // the save's answer, then back to the list
        activity.onBackPressed();
        // Both conditions are waited for, because the list screen coming back does not by itself
        // show that it holds the second pharmacy.
        idleUntil(() -> top() instanceof PharmacyListController && saved().size() == 2);
        assertEquals(List.of("Cambridge Garden Pharmacy", "Corner Pharmacy"), saved());
        assertTrue(row("Corner Pharmacy") != null);
    }

    @Test
    public void savedPharmacyIsRemovedFromItsDetails() throws Exception {
        chooseFromTheList();
        row("Cambridge Garden Pharmacy").performClick();
        idleUntil(() -> top() instanceof PharmacyDetailScreen);
        press("removeButton", PharmacyListController.class);
        ListScreen list = (ListScreen) top();
        // The empty view and an empty pharmacies array are both required, so the check runs only
        // after the removal has reached the list.
        idleUntil(() -> list.emptyView.isShown() && saved().isEmpty());
        assertEquals("You have no saved pharmacies", list.emptyView.getText().toString());
        assertEquals(List.of(), saved());
    }

    @Test
    @Config(shadows = {PharmacyTest.MapRenderer.class, GeocodingService.class})
    public void savedPharmaciesOnAMapOpenInTheMapsApp() throws Exception {
        // install clears old markers and routes the map factories through the proxy renderer
        // before any map is made.
        PharmacyTest.MapRenderer.install();
        chooseFromTheList();
        press("locationsButton", PharmacyMapScreen.class);
        idleUntil(() -> PharmacyTest.MapRenderer.titles().contains("1 Brattle St"));
        PharmacyTest.MapRenderer.tap("1 Brattle St");
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Okay").performClick();
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        // The geo address carries the coordinates the Geocoder shadow gave 1 Brattle St, plus the
        // marker title with its spaces encoded as %20.
        assertEquals("geo:42.3736,-71.119?q=42.3736,-71.119(1%20Brattle%20St)", maps.getDataString());

        // an address sent without a phone number is marked too; the lookups ran off the main thread
        ((PharmacyMapScreen) top()).setAddresses(new ArrayList<>(List.of("12 Main St, Boston, MA 02108")));
        // Re-runs the last getMapAsync callback, so the screen places markers again for the
        // addresses just set.
        PharmacyTest.MapRenderer.ready.run();
        idleUntil(() -> PharmacyTest.MapRenderer.titles().contains("12 Main St"));
        assertTrue(PharmacyTest.MapRenderer.titles().contains("12 Main St"));
        assertFalse(GeocodingService.onMainThread);
    }

    /** Google's geocoding service (Robolectric's Geocoder has none): the streets of the stand-in's pharmacies. */
    @Implements(Geocoder.class)
    public static class GeocodingService {
        /**
         * Set once any lookup runs on the main looper's thread; the |= keeps it true through later
         * lookups.
         */
        static boolean onMainThread;

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present, so the screen goes on to look addresses up.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String location, int maxResults) {
            onMainThread |= Looper.getMainLooper().isCurrentThread();
            Address address = new Address(Locale.ENGLISH);
            // The feature name, later the marker title, is the text before the first comma: "12
            // Main St, Boston, MA 02108" gives "12 Main St". A location without a comma makes
            // indexOf return -1 and substring throw.
            address.setFeatureName(location.substring(0, location.indexOf(',')));
            // Only locations starting with 1 Brattle St get the first coordinate pair; every other
            // location gets the second.
            address.setLatitude(location.startsWith("1 Brattle St") ? 42.3736 : 42.3612);
            address.setLongitude(location.startsWith("1 Brattle St") ? -71.1190 : -71.0668);
            return List.of(address);
        }
    }
}
