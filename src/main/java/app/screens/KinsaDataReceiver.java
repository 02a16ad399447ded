/*
 * Stores the JSON from a received broadcast's "data" extra in a static field of KinsaDataScreen,
 * where the screen reads it later. A missing or empty extra leaves the earlier value in place.
 */
package app.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Kinsa app's answer to KinsaDataScreen's request: the broadcast of the reply action
 * the screen sent ("<package without com.>.intent.action.DATA_RECEIVED"), with the readings' JSON
 * in its "data" extra. The JSON is kept in KinsaDataScreen.kinsaJson, which the screen lists when
 * the member comes back to it.
 */
public final class KinsaDataReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String json = intent.getStringExtra("data");
        if (json != null && !json.isEmpty()) {
            KinsaDataScreen.kinsaJson = json;
        }
    }
}
