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

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.StartTest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.attachment.FormFieldView;
import app.list.ListItem;
import app.screen.BaseScreen;
import res.IdRes;
import screens2.LoginScreen;
import stubserver.StubServer;

/** Pharmacies near the device's location are listed and one is saved; a name search shows them as markers; a manual pharmacy needs every field. */
@RunWith(RobolectricTestRunner.class)
public class PharmacyTest {

    /** One port for all tests: the program's ApiClient outlives a test. */
    private static int port;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void signIn() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        port = StubServer.start(port);
        System.setProperty("gardafen.baseUrlOverride", StubServer.baseUrl());
        PlayServices.signTheApp(new byte[]{0});
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        StartTest.idleUntil(() -> top() instanceof LoginScreen);
        ((FormFieldView) top().fieldViews.get("username")).setFieldValue("jane.doe");
        ((FormFieldView) top().fieldViews.get("password")).setFieldValue("Garden-Path-42");
        top().fieldViews.get("nextButton").performClick();
        StartTest.idleUntil(() -> top() instanceof ConsultHeaderScreen);
    }

    @After
    public void stop() {
        controller.close();
        StubServer.stop();
        System.clearProperty("gardafen.baseUrlOverride");
    }

    private BaseScreen top() {
        return StartTest.top(activity);
    }

    /** Presses the shown field view of that name (the home screen's are in its sections). */
    private void press(String field) {
        View view = find(activity.getWindow().getDecorView(), field);
        view.performClick();
    }

    private static View find(View view, String field) {
        if (view instanceof FormFieldView && view.isShown() && field.equals(((FormFieldView) view).getField().name)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), field);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void nearbyPharmaciesAreListedAndTheChosenOneIsSaved() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(42.3601);
        here.setLongitude(-71.0589);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(here);

        press("findPharmacyButton");
        StartTest.idleUntil(() -> top() instanceof PharmacySearchScreen);
        press("locationButton");
        StartTest.idleUntil(() -> activity.locationHelper.lastLocation != null);
        press("searchButton");
        StartTest.idleUntil(() -> top() instanceof PharmacyMapFragment);
        List<String> names = new ArrayList<>();
        for (View row : rows(activity.getWindow().getDecorView(), new ArrayList<>())) {
            names.add(((ListItem) row.getTag(IdRes.ROW_DATA_TAG)).rawData.optString("StoreName"));
        }
        // nearest first; the pharmacy 40 miles away is left out
        assertEquals(List.of("Garden Street Pharmacy", "Harbor Drug", "Beacon Hill Apothecary",
                "Cambridge Garden Pharmacy"), names);

        rows(activity.getWindow().getDecorView(), new ArrayList<>()).get(3).performClick();
        StartTest.idleUntil(() -> top() instanceof PharmacyListController);
        assertEquals("Cambridge Garden Pharmacy", saved().optJSONObject(0).optString("pharmacy_nm"));
        rows(activity.getWindow().getDecorView(), new ArrayList<>()).get(0).performClick();
        StartTest.idleUntil(() -> top() instanceof PharmacyDetailScreen);
        assertEquals("(617) 5550104", top().screenData.fields.get(2).text);
    }

    @Test
    public void manualPharmacyWithAMissingFieldIsRefused() throws Exception {
        press("findPharmacyButton");
        StartTest.idleUntil(() -> top() instanceof PharmacySearchScreen);
        ((FormFieldView) top().fieldViews.get("term")).setFieldValue("garden");
        press("searchButton");
        StartTest.idleUntil(() -> top() instanceof PharmacyMapFragment);
        press("manualPharmacy");
        StartTest.idleUntil(() -> top() instanceof PharmacyFormScreen);
        String[][] values = {{"pharmacy_nm", "Corner Pharmacy"}, {"address.address_line1", "5 Elm St"},
                {"address.state_province", "MA"}, {"address.postal", "02139"}, {"phone.phone_number", "6175550199"}};
        for (String[] value : values) {
            ((FormFieldView) top().fieldViews.get("manual_pharmacy." + value[0])).setFieldValue(value[1]);
        }
        press("saveButton");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(top() instanceof PharmacyFormScreen);

        ((FormFieldView) top().fieldViews.get("manual_pharmacy.address.city")).setFieldValue("Cambridge");
        press("saveButton");
        StartTest.idleUntil(() -> top() instanceof PharmacyListController);
        assertEquals("Corner Pharmacy", saved().optJSONObject(0).optString("pharmacy_nm"));
    }

    private org.json.JSONArray saved() {
        return ((org.json.JSONObject) top().screenData.data.get("screen_data")).optJSONArray("pharmacies");
    }

    private static List<View> rows(View view, List<View> into) {
        if (view instanceof com.gardafen.members.sdk.views.rows.PharmacyRow && view.isShown()) into.add(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                rows(((android.view.ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    @Test
    @Config(shadows = {PlayServices.class, MapRenderer.class})
    public void searchByNameNarrowsThemToMarkersAndATappedOneIsChosen() throws Exception {
        MapRenderer.install();
        press("findPharmacyButton");
        StartTest.idleUntil(() -> top() instanceof PharmacySearchScreen);
        ((FormFieldView) top().fieldViews.get("term")).setFieldValue("garden");
        press("searchButton");
        StartTest.idleUntil(() -> top() instanceof PharmacyMapFragment);
        List<String> titles = new ArrayList<>();
        for (MarkerOptions marker : MapRenderer.markers.keySet()) titles.add(marker.getTitle());
        assertEquals(List.of("P1", "P4", "P5"), titles);

        MapRenderer.tap("P4");
        // the chosen marker is centred; its panel chooses it
        assertEquals(new LatLng(42.3736, -71.1190), MapRenderer.camera);
        assertEquals("Cambridge Garden Pharmacy",
                ((android.widget.TextView) activity.findViewById(IdRes.store_name)).getText().toString());
        press("selectButton");
        StartTest.idleUntil(() -> top() instanceof PharmacyListController);
        assertEquals("Cambridge Garden Pharmacy", saved().optJSONObject(0).optString("pharmacy_nm"));
    }

    /** Play services are there (Robolectric has none). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return 0;
        }

        /** Such a device's apps are signed: the app gets a signing certificate (the rooted-device check reads it). */
        public static void signTheApp(byte[] certificate) {
            Context app = RuntimeEnvironment.getApplication();
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    new android.content.pm.Signature[]{new android.content.pm.Signature(certificate)};
        }
    }

    /** The map renderer that Play services would load: it keeps the markers and the tap listener. */
    @Implements(MapView.class)
    public static class MapRenderer extends org.robolectric.shadows.ShadowViewGroup {
        static final Map<MarkerOptions, Object> markers = new LinkedHashMap<>();
        static Object clickListener;
        static Object camera;

        /** The map's factories draw through the renderer too; no markers yet. */
        static void install() throws IllegalAccessException {
            markers.clear();
            for (Class<?> factory : new Class<?>[]{CameraUpdateFactory.class, BitmapDescriptorFactory.class}) {
                for (Field field : factory.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType().isInterface()) {
                        field.setAccessible(true);
                        field.set(null, renderer(field.getType(), null));
                    }
                }
            }
        }

        /** The member taps the marker of that title: the map's tap listener hears of it. */
        static void tap(String title) throws ReflectiveOperationException {
            Object tapped = null;
            for (Map.Entry<MarkerOptions, Object> marker : markers.entrySet()) {
                if (marker.getKey().getTitle().equals(title)) tapped = marker.getValue();
            }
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
            callback.onMapReady(new GoogleMap(renderer(IGoogleMapDelegate.class, null)));
        }

        static <T> T renderer(Class<T> type, MarkerOptions marker) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                Class<?> result = method.getReturnType();
                if (method.getName().equals("addMarker")) {
                    Object added = renderer(result, (MarkerOptions) args[0]);
                    markers.put((MarkerOptions) args[0], added);
                    return added;
                }
                if (method.getName().equals("setOnMarkerClickListener")) clickListener = args[0];
                if (args != null && args.length > 0 && args[0] instanceof LatLng) camera = args[0];
                if (result == boolean.class) return args != null && args.length == 1 && args[0] == proxy;
                if (result == int.class) return System.identityHashCode(proxy);
                if (result == float.class) return 10f;
                if (result == LatLng.class) return marker.getPosition();
                if (result == String.class) return marker == null ? "" : marker.getTitle();
                if (result == CameraPosition.class) return new CameraPosition(new LatLng(0, 0), 10, 0, 0);
                if (IInterface.class.isAssignableFrom(result)) return renderer(result, null);
                if (result == IObjectWrapper.class) return ObjectWrapper.wrap(args);
                return null;
            }));
        }
    }
}
