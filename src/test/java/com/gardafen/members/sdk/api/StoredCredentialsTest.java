package com.gardafen.members.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.activeandroid.query.Select;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.StartTest;
import com.gardafen.members.sdk.data.TokenRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import app.attachment.FormFieldView;
import app.screen.BaseScreen;
import stubserver.StubServer;

/** A sign-in's tokens go to the local store, and a client made after a restart reads them back. */
@RunWith(RobolectricTestRunner.class)
public class StoredCredentialsTest {

    private ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        StubServer.start(0);
        System.setProperty("gardafen.baseUrlOverride", StubServer.baseUrl());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stop() {
        controller.close();
        StubServer.stop();
        System.clearProperty("gardafen.baseUrlOverride");
    }

    @Test
    public void signInTokensAreStoredAndReadAfterARestart() throws Exception {
        MainActivity activity = controller.get();
        StartTest.idleUntil(() -> StartTest.top(activity) != null && "AuthorizationLogin".equals(StartTest.top(activity).screenData.name));
        BaseScreen login = StartTest.top(activity);
        ((FormFieldView) login.fieldViews.get("username")).setFieldValue("jane.doe");
        ((FormFieldView) login.fieldViews.get("password")).setFieldValue("Garden-Path-42");
        login.fieldViews.get("nextButton").performClick();
        StartTest.idleUntil(() -> StartTest.top(activity) != login);

        TokenRecord stored = new Select().from(TokenRecord.class).executeSingle();
        assertNotNull(stored);
        assertEquals(GardafenSdk.apiClient.accessToken, stored.accessToken);

        Field instance = ApiClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ApiClient restarted = ApiClient.getInstance(activity, "");
        assertEquals(stored.accessToken, restarted.accessToken);
        assertEquals(stored.refreshToken, restarted.refreshToken);
    }
}
