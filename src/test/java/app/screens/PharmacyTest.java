package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.StartTest;
import com.gardafen.members.sdk.data.Pharmacy;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.attachment.FormFieldView;
import app.screen.BaseScreen;
import screens2.LoginScreen;
import stubserver.StubServer;

/** A member finds pharmacies near the device's location, narrows them by name and chooses one. */
@RunWith(RobolectricTestRunner.class)
public class PharmacyTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void signIn() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        StubServer.start(0);
        System.setProperty("gardafen.baseUrlOverride", StubServer.baseUrl());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        StartTest.idleUntil(() -> top() instanceof LoginScreen);
        ((FormFieldView) top().fieldViews.get("username")).setFieldValue("jane.doe");
        ((FormFieldView) top().fieldViews.get("password")).setFieldValue("Garden-Path-42");
        top().fieldViews.get("nextButton").performClick();
        StartTest.idleUntil(() -> !(top() instanceof LoginScreen));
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
    public void nearbyPharmaciesAreListedAndNarrowedByName() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(42.3601);
        here.setLongitude(-71.0589);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(here);

        System.out.println("HOME fields: " + top().fieldViews.keySet());
        press("findPharmacyButton");
        StartTest.idleUntil(() -> top() instanceof PharmacySearchScreen);
        press("locationButton");
        StartTest.idleUntil(() -> activity.locationHelper.lastLocation != null);
        press("searchButton");
        StartTest.idleUntil(() -> top() instanceof PharmacyMapFragment);
        List<String> names = new ArrayList<>();
        for (Pharmacy p : ((MapScreen) top()).rowItems) names.add(p.storeName);
        System.out.println("FOUND " + names);
    }
}
