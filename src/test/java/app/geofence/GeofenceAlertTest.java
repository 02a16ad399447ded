/*
 * Runs the location-alerts flow end to end. The test grants location permissions, simulates a GPS
 * fix, and turns the alerts switch on from the settings screen. It then waits until the campaign's
 * two places are stored as GeofenceRecord rows. Next it stops the activity and hands the geofence
 * intent service a hand-built enter event for the first stored place. It checks the notification
 * that event raises, and checks that a second event for the same place raises none.
 */
package app.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.query.Select;
import com.gardafen.members.sdk.utils.geofence.GeofenceTransitionsIntentService;
import com.gardafen.members.sdk.views.SwitchFieldView;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.screens.DemoModeScreen;
import app.screens.LocationAlertsFragment;
import app.screens.AppSteps;
import model.GeofenceRecord;

/** Signed in, location alerts on near a campaign's place: entering it raises the campaign's alert. */
public class GeofenceAlertTest extends AppSteps {

    /**
     * Collects the geofenceId of every stored GeofenceRecord in the order the query returns them,
     * so the assertions can check both the ids and their order.
     */
    private static List<String> registered() {
        return new Select().from(GeofenceRecord.class).execute().stream()
                .map(record -> record.geofenceId).collect(Collectors.toList());
    }

    /** What Play services sends the program's geofence service when the member enters a place. */
    private static Intent entered(String requestId, Location where) {
        // A 150-metre circle around the given location that fires on entry and never expires,
        // named by the stored id so the service can match it to a campaign place.
        Geofence geofence = new Geofence.Builder().setRequestId(requestId)
                .setCircularRegion(where.getLatitude(), where.getLongitude(), 150)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        // The geofence is written to a Parcel and marshalled to bytes, since the geofence list
        // extra holds each geofence as a byte array.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        // The extras hold the enter transition, the marshalled geofence list and the triggering
        // location, under the keys these extra names give.
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", where);
    }

    /** Play services' location settings check (Robolectric has none): the device's location is on. */
    @Implements(LocationServices.class)
    public static class LocationSettingsOn {
        @Implementation
        protected static SettingsClient getSettingsClient(Activity activity) {
            // The dynamic proxy answers every SettingsClient method with an already completed Task
            // of null, so any settings check the app makes finishes at once without failing.
            return (SettingsClient) Proxy.newProxyInstance(SettingsClient.class.getClassLoader(),
                    new Class<?>[]{SettingsClient.class}, (proxy, method, args) -> Tasks.forResult(null));
        }
    }

    @Test
    @Config(shadows = LocationSettingsOn.class)
    public void enteringACampaignPlaceRaisesItsAlertOncePerRepeatDelay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both fine and coarse location are granted before the flow starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(42.3605);
        here.setLongitude(-71.0660);
        here.setTime(System.currentTimeMillis());
        // The simulated fix at these coordinates is the location the app reads through
        // LocationManager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        openFromMenu("settingsItem");
        idleUntil(() -> top() instanceof DemoModeScreen);
        press("locationAlertsButton", LocationAlertsFragment.class);
        ((SwitchFieldView) top().fieldViews.get("locationAlertsSwitch")).performClick();

        // the campaign's places are registered, the nearest first
        idleUntil(() -> registered().size() == 2);
        assertEquals(List.of("flu-shot:garden-street", "flu-shot:harbor"), registered());

        // reopened, the screen shows the alerts still on
        activity.onBackPressed();
        idleUntil(() -> top() instanceof DemoModeScreen);
        press("locationAlertsButton", LocationAlertsFragment.class);
        // Opening the screen again shows the switch checked, so its state outlives the screen.
        assertTrue(((SwitchFieldView) top().fieldViews.get("locationAlertsSwitch")).isSwitchChecked());

        // The event is delivered with the activity paused and stopped, as it would be with the app
        // in the background.
        controller.pause().stop();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service is created and its handleIntent is called directly with an enter event for
        // the first registered id, flu-shot:garden-street.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, entered(registered().get(0), here)).create().handleIntent();
        // The alert is looked up under notification id 1.
        android.app.Notification alert = shadowOf(notifications).getNotification(1);
        assertEquals("Flu shots at Garden Street Pharmacy", shadowOf(alert).getContentTitle());
        assertEquals("Garden Street Pharmacy gives flu shots today.", shadowOf(alert).getContentText());

        // the same place again within the campaign's repeat delay raises nothing
        notifications.cancelAll();
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, entered(registered().get(0), here)).create().handleIntent();
        // No notification is posted under id 1 this time.
        assertNull(shadowOf(notifications).getNotification(1));
    }
}
