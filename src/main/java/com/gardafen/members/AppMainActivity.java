package com.gardafen.members;

import com.gardafen.members.sdk.MainActivity;

/**
 * The app's own main activity, which the program's notifications open by name (geofence alerts,
 * the waiting room, the chat): the members app is the program's MainActivity.
 */
public class AppMainActivity extends MainActivity {
}
