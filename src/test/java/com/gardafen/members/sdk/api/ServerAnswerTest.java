/*
 * Calls ApiClient.mapErrorCode directly on hand-made JSON answers and checks the code and message
 * pair it returns. The Robolectric runner supplies android.util.Pair and org.json.
 */
package com.gardafen.members.sdk.api;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the program reads the server's error answers: the error codes and their messages. */
@RunWith(RobolectricTestRunner.class)
public class ServerAnswerTest {

    @Test
    public void errorCodesMapToTheirMessages() throws Exception {
        // error_code first, response_code when it is missing
        Pair<Integer, String> wrong = ApiClient.mapErrorCode(new JSONObject("{\"response_code\":3}"));
        // With only response_code 3 present, that code is returned with its fixed message.
        assertEquals(3, (int) wrong.first);
        assertEquals("Invalid username and/or password.", wrong.second);
        // code 2 shows the server's own message
        Pair<Integer, String> missing = ApiClient.mapErrorCode(new JSONObject("{\"error_code\":2,\"message\":\"Please enter your username and password.\"}"));
        assertEquals("Please enter your username and password.", missing.second);
        // code 0 is an error only when the flags say so
        assertEquals(7, (int) ApiClient.mapErrorCode(new JSONObject("{\"error_code\":0,\"valid\":false}")).first);
        assertEquals(-1, (int) ApiClient.mapErrorCode(new JSONObject("{\"error_code\":0,\"valid\":true}")).first);
    }
}
