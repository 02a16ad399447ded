/*
 * Signs in through AppSteps and reads the single TokenRecord stored through ActiveAndroid,
 * comparing it with the live client's access token. It then clears ApiClient's static instance
 * field by reflection, so getInstance builds a new client as after a restart. That new client must
 * load both tokens from the store.
 */
package com.gardafen.members.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.activeandroid.query.Select;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.TokenRecord;

import org.junit.Test;

import java.lang.reflect.Field;

import app.screens.AppSteps;

/** A sign-in's tokens go to the local store, and a client made after a restart reads them back. */
public class StoredCredentialsTest extends AppSteps {

    @Test
    public void signInTokensAreStoredAndReadAfterARestart() throws Exception {
        TokenRecord stored = new Select().from(TokenRecord.class).executeSingle();
        assertNotNull(stored);
        assertEquals(GardafenSdk.apiClient.accessToken, stored.accessToken);

        Field instance = ApiClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null clears the singleton. Without this step getInstance
        // would return the signed-in client, and the comparison would prove nothing about reading
        // the store.
        instance.set(null, null);
        ApiClient restarted = ApiClient.getInstance(activity, "");
        assertEquals(stored.accessToken, restarted.accessToken);
        assertEquals(stored.refreshToken, restarted.refreshToken);
    }
}
