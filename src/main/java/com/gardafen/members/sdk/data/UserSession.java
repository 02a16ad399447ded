/*
 * ActiveAndroid row for the signed-in member in which user_data lives twice: as a JSONObject in
 * data and as its text in the dbData column. setData keeps both in step, restore rebuilds data
 * from the text after a load, and save writes the row. logOutBackgroundTasks clears the SDK's
 * shared credentials, store and current user.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.GardafenSdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in member, kept in the local store: member id, user name, whether biometric login is
 * on, and the session's "user_data" object that goes with every POST.
 */
@Table(name = "UserSessions")
public class UserSession extends Model {
    @Column(name = "memberID")
    public String memberID;
    @Column(name = "username")
    public String username;
    @Column(name = "biometricsEnabled")
    public boolean biometricsEnabled;
    /** The user_data object as stored text. */
    @Column(name = "dbData")
    public String dbData;

    /** The member's tracking dimensions as JSON text ({"dimension3": value, ...}), see GardafenSdk.applyTrackingData. */
    @Column(name = "trackingData")
    public String trackingData;
    /** The session's user_data object (read from dbData when loaded from the store). */
    public JSONObject data;

    public UserSession() {
        super();
    }

    public UserSession(String memberID, String username, JSONObject data) {
        super();
        this.memberID = memberID;
        this.username = username;
        setData(data);
    }

    public String getMemberID() {
        return memberID;
    }

    public String getUsername() {
        return username;
    }

    public boolean hasBiometricsEnabled() {
        return biometricsEnabled;
    }

    /** Turns biometric login on or off and stores the change. */
    public void setBiometricsEnabled(boolean enabled) {
        biometricsEnabled = enabled;
        // Saves right away, writing the whole row, unlike setData, which leaves saving to the
        // caller.
        save();
    }

    /** Sets the user_data object and its stored text. */
    public void setData(JSONObject data) {
        this.data = data;
        // Both are set together, so the column written by the next save matches the object; null
        // clears both.
        this.dbData = data == null ? null : data.toString();
    }

    /** Reads the user_data object back from the stored text; returns this session. */
    public UserSession restore() {
        // Parses only when data is missing, so a session that already holds an object keeps it;
        // unreadable text leaves data null.
        if (data == null && dbData != null) {
            try {
                data = new JSONObject(dbData);
            } catch (JSONException e) {
                data = null;
            }
        }
        return this;
    }

    /**
     * Ends the session (the logout timer ran out, or the member signed out): the API client forgets
     * its credentials, the stored records and the stored session are cleared and no user is signed in.
     */
    public static void logOutBackgroundTasks() {
        // Each step is skipped when its holder is null, and currentUser is cleared in any case.
        if (GardafenSdk.apiClient != null) {
            GardafenSdk.apiClient.clearCredentials();
        }
        if (GardafenSdk.tracker != null) {
            GardafenSdk.tracker.clearAll();
            GardafenSdk.tracker.clearSession();
        }
        GardafenSdk.currentUser = null;
    }
}
