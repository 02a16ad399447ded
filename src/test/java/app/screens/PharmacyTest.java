/*
 * Runs the pharmacy search flows on Robolectric, with Play services and the map view replaced by
 * shadows. launch signs the app before the base launch. The location test feeds a GPS fix through
 * the shadow LocationManager and reads each visible PharmacyRow's StoreName. The marker test
 * relies on MapRenderer: dynamic proxies for the map's internal interfaces write its static state
 * (markers, the tap listener, the last LatLng and the ready callback), and titles and tap read it
 * back. install must run before a screen opens its map.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.IInterface;
import android.view.View;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.list.ListItem;
import res.IdRes;

/** Pharmacies near the device's location are listed and one is saved; a name search shows them as markers; a manual pharmacy needs every field. */
public class PharmacyTest extends AppSteps {

    @Override
    protected void launch() throws Exception {
        // The order matters: the signature must already be in the package info when the launched
        // app reads it.
        PlayServices.signTheApp(new byte[]{0});
        super.launch();
    }

    @Test
    public void nearbyPharmaciesAreListedAndTheChosenOneIsSaved() throws Exception {
        // Both location permissions are granted up front, so the location button can read the fix
        // without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(42.3601);
        here.setLongitude(-71.0589);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The GPS provider is enabled before the fix is simulated, so the fix is taken as that
        // provider's location.
        shadowOf(manager).simulateLocation(here);

        press("findPharmacyButton", PharmacySearchScreen.class);
        view("locationButton").performClick();
        // The search is pressed only once the activity's location helper holds a fix.
        idleUntil(() -> activity.locationHelper.lastLocation != null);
        press("searchButton", PharmacyMapFragment.class);
        List<String> names = new ArrayList<>();
        for (View row : rows()) {
            // Each row's ListItem is stored as its tag under ROW_DATA_TAG, and StoreName is read
            // from that item's raw JSON.
            names.add(((ListItem) row.getTag(IdRes.ROW_DATA_TAG)).rawData.optString("StoreName"));
        }
        // nearest first; the pharmacy 40 miles away is left out
        assertEquals(List.of("Garden Street Pharmacy", "Harbor Drug", "Beacon Hill Apothecary",
                "Cambridge Garden Pharmacy"), names);

        // rows() is read again after each wait. Index 3 is the fourth visible row, Cambridge
        // Garden Pharmacy from the order above; on the list screen, index 0 is then the only saved
        // pharmacy.
        rows().get(3).performClick();
        idleUntil(() -> top() instanceof PharmacyListController);
        assertEquals("Cambridge Garden Pharmacy", saved().optJSONObject(0).optString("pharmacy_nm"));
        rows().get(0).performClick();
        idleUntil(() -> top() instanceof PharmacyDetailScreen);
        // The detail screen's third field is expected to hold the phone number.
        assertEquals("(617) 555-0104", top().screenData.fields.get(2).text);
    }

    @Test
    public void manualPharmacyWithAMissingFieldIsRefused() throws Exception {
        press("findPharmacyButton", PharmacySearchScreen.class);
        fill("term", "garden");
        press("searchButton", PharmacyMapFragment.class);
        press("manualPharmacy", PharmacyFormScreen.class);
        String[][] values = {{"pharmacy_nm", "Corner Pharmacy"}, {"address.address_line1", "5 Elm St"},
                {"address.state_province", "MA"}, {"address.postal", "02139"}, {"phone.phone_number", "6175550199"}};
        for (String[] value : values) {
            fill("manual_pharmacy." + value[0], value[1]);
        }
        // city is missing from the values, so the save must leave the form on top; idling the main
        // looper lets the refusal finish before the check.
        view("saveButton").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(top() instanceof PharmacyFormScreen);

        // Filling the one missing field lets the same save reach the list.
        fill("manual_pharmacy.address.city", "Cambridge");
        press("saveButton", PharmacyListController.class);
        assertEquals("Corner Pharmacy", saved().optJSONObject(0).optString("pharmacy_nm"));
    }

    private org.json.JSONArray saved() {
        return ((org.json.JSONObject) top().screenData.data.get("screen_data")).optJSONArray("pharmacies");
    }

    private List<View> rows() {
        // Only shown rows count, which leaves out rows of screens hidden beneath the top one.
        return all(activity.getWindow().getDecorView(), v -> v instanceof com.gardafen.members.sdk.views.rows.PharmacyRow && v.isShown());
    }

    @Test
    @Config(shadows = {PlayServices.class, MapRenderer.class})
    public void searchByNameNarrowsThemToMarkersAndATappedOneIsChosen() throws Exception {
        // install runs before the search, so the map's factories already go through the proxies
        // when the screen uses them.
        MapRenderer.install();
        press("findPharmacyButton", PharmacySearchScreen.class);
        fill("term", "garden");
        press("searchButton", PharmacyMapFragment.class);
        // titles() reads the LinkedHashMap in insertion order, so this also checks the order in
        // which the screen added the markers.
        assertEquals(List.of("P1", "P4", "P5"), MapRenderer.titles());

        // The map's listener receives P4's marker proxy; the screen's camera move passes a LatLng
        // through the factory proxy, and the renderer records it in camera.
        MapRenderer.tap("P4");
        // the chosen marker is centred; its panel chooses it
        assertEquals(new LatLng(42.3736, -71.1190), MapRenderer.camera);
        assertEquals("Cambridge Garden Pharmacy",
                ((android.widget.TextView) activity.findViewById(IdRes.store_name)).getText().toString());
        press("selectButton", PharmacyListController.class);
        assertEquals("Cambridge Garden Pharmacy", saved().optJSONObject(0).optString("pharmacy_nm"));
    }

    /** Play services are there (Robolectric has none). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // 0 is ConnectionResult.SUCCESS, so the app sees Play services as available.
            return 0;
        }

        /** Such a device's apps are signed: the app gets a signing certificate (the rooted-device check reads it). */
        public static void signTheApp(byte[] certificate) {
            Context app = RuntimeEnvironment.getApplication();
            // Writes straight into Robolectric's package info for the app, replacing its
            // signatures with one built from the given bytes.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    new android.content.pm.Signature[]{new android.content.pm.Signature(certificate)};
        }
    }

    /** The map renderer that Play services would load: it keeps the markers and the tap listener. */
    @Implements(MapView.class)
    public static class MapRenderer extends org.robolectric.shadows.ShadowViewGroup {
        /**
         * Maps each options object passed to addMarker to the marker proxy built from it, in
         * insertion order, so titles() follows the placement order.
         */
        static final Map<MarkerOptions, Object> markers = new LinkedHashMap<>();
        /**
         * Holds the listener from the latest setOnMarkerClickListener call; tap calls it.
         */
        static Object clickListener;
        /**
         * Holds the LatLng from the latest proxy call whose first argument was one.
         */
        static Object camera;
        /** The map made ready again, as the last getMapAsync asked. */
        static Runnable ready;

        /** The map's factories draw through the renderer too; no markers yet. */
        static void install() throws IllegalAccessException {
            // Markers from an earlier test are cleared; the other static fields are overwritten
            // when the next map is made.
            markers.clear();
            for (Class<?> factory : new Class<?>[]{CameraUpdateFactory.class, BitmapDescriptorFactory.class}) {
                for (Field field : factory.getDeclaredFields()) {
                    // Only static fields of interface type are replaced, so the factories call
                    // through a proxy instead of needing Play services.
                    if (Modifier.isStatic(field.getModifiers()) && field.getType().isInterface()) {
                        field.setAccessible(true);
                        field.set(null, renderer(field.getType(), null));
                    }
                }
            }
        }

        /** The titles of the markers placed so far, in their order. */
        static List<String> titles() {
            List<String> titles = new ArrayList<>();
            for (MarkerOptions marker : markers.keySet()) titles.add(marker.getTitle());
            return titles;
        }

        /** The member taps the marker of that title: the map's tap listener hears of it. */
        static void tap(String title) throws ReflectiveOperationException {
            Object tapped = null;
            for (Map.Entry<MarkerOptions, Object> marker : markers.entrySet()) {
                // The last marker with that title wins. If none matches, tapped stays null,
                // isInstance(null) is false, and no listener method is called.
                if (marker.getKey().getTitle().equals(title)) tapped = marker.getValue();
            }
            // Looks for a public method that returns boolean and takes one parameter the marker
            // fits, the shape of a marker-click callback. setAccessible lets it be invoked even
            // when the listener's class is not public.
            for (Method tap : clickListener.getClass().getMethods()) {
                if (tap.getReturnType() == boolean.class && tap.getParameterCount() == 1
                        && tap.getParameterTypes()[0].isInstance(tapped)) {
                    tap.setAccessible(true);
                    tap.invoke(clickListener, tapped);
                }
            }
        }

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            // The callback is kept in ready before it runs, so a test can make the same screen's
            // map ready again. Each run wraps a new delegate proxy in a new GoogleMap.
            ready = () -> callback.onMapReady(new GoogleMap(renderer(IGoogleMapDelegate.class, null)));
            ready.run();
        }

        /**
         * Builds a proxy for the given map interface. marker holds the options a marker proxy was
         * made from, and is null for the map, factory and other delegates.
         */
        static <T> T renderer(Class<T> type, MarkerOptions marker) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                Class<?> result = method.getReturnType();
                // addMarker returns a marker proxy bound to its options and records the pair for
                // titles and tap.
                if (method.getName().equals("addMarker")) {
                    Object added = renderer(result, (MarkerOptions) args[0]);
                    markers.put((MarkerOptions) args[0], added);
                    return added;
                }
                if (method.getName().equals("setOnMarkerClickListener")) clickListener = args[0];
                // Any call whose first argument is a LatLng, such as the factory call that builds
                // a camera update, is kept as camera.
                if (args != null && args.length > 0 && args[0] instanceof LatLng) camera = args[0];
                // A boolean method answers true only when its single argument is this same proxy,
                // so equality checks between delegates hold by identity; all others get false.
                if (result == boolean.class) return args != null && args.length == 1 && args[0] == proxy;
                // int results use the identity hash, which matches that identity-based equality.
                if (result == int.class) return System.identityHashCode(proxy);
                if (result == float.class) return 10f;
                // A position comes from the marker's options, so only marker proxies may be asked
                // for one, since marker is null everywhere else.
                if (result == LatLng.class) return marker.getPosition();
                if (result == String.class) return marker == null ? "" : marker.getTitle();
                // The camera position is always the origin at zoom 10.
                if (result == CameraPosition.class) return new CameraPosition(new LatLng(0, 0), 10, 0, 0);
                // A method returning another binder interface gets a fresh proxy, so chained
                // delegate calls keep working.
                if (IInterface.class.isAssignableFrom(result)) return renderer(result, null);
                if (result == IObjectWrapper.class) return ObjectWrapper.wrap(args);
                // Every other result, void included, is null.
                return null;
            }));
        }
    }
}
