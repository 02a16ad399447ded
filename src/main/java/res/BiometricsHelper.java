/*
 * Keeps server-sent screens, the member's session, the login data records and the geofence
 * campaigns in the ActiveAndroid database. Screen lookups go through an in-memory map that loadAll
 * fills on first use and that update and clearScreens empty, while saveScreen writes to both the
 * database and the map. Each campaign is stored as its raw JSON definition plus a dbData text.
 * Reading campaigns back rebuilds their notifications and places before getNotification or
 * findGeofence searches them. Screen and campaign writes are synchronized on the instance, but the
 * session, login-data and campaign reads are not.
 */
package res;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.AuthDataRecord;
import com.gardafen.members.sdk.data.AuthenticationRecord;
import com.gardafen.members.sdk.data.CredentialRecord;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TokenRecord;
import com.gardafen.members.sdk.data.UserSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import model.BaseFieldView;
import model.Campaign;
import model.Notification;

/**
 * The local store (GardafenSdk.tracker): the screens sent by the server, kept as records of the
 * local database and looked up by name or identifier; the signed-in member's session and stored
 * login data; the geofence campaigns with their notifications and places.
 */
public final class BiometricsHelper {

    // screens already read from the database, by name and by identifier
    private final Map<String, Screen> cache = new HashMap<>();

    /**
     * Reloads the cache from the database on the next lookup, and the signed-in member
     * (GardafenSdk.currentUser) from the stored session, so changes stored elsewhere show.
     */
    public synchronized void update() {
        cache.clear();
        UserSession stored = loadUserSession();
        // A missing stored session leaves GardafenSdk.currentUser as it was; the member is not
        // cleared here.
        if (stored != null) {
            GardafenSdk.currentUser = stored;
        }
    }

    private synchronized void loadAll() {
        // An empty map is the only sign to reload, so while the database holds no screens every
        // lookup queries it again.
        if (!cache.isEmpty()) return;
        List<Screen> stored = new Select().from(Screen.class).execute();
        for (Screen screen : stored) {
            // Each record is restored before it is cached, so lookups hand out the restored form.
            screen.restore();
            remember(screen);
        }
    }

    private void remember(Screen screen) {
        // A screen is keyed under both its name and its identifier. If one screen's identifier
        // equals another's name, the later put wins. A null or empty key is skipped, so the screen
        // cannot be found by it.
        if (screen.name != null && !screen.name.isEmpty()) cache.put(screen.name, screen);
        if (screen.identifier != null && !screen.identifier.isEmpty()) cache.put(screen.identifier, screen);
    }

    /** The stored screen with this name or identifier, or null. */
    public synchronized Screen findScreen(String nameOrIdentifier) {
        // Returns before loadAll, so a null key never touches the database.
        if (nameOrIdentifier == null) return null;
        loadAll();
        return cache.get(nameOrIdentifier);
    }

    public Screen getScreen(String identifier) {
        return findScreen(identifier);
    }

    /** A fresh copy of the stored screen with this name (its own fields and data), or null. */
    public synchronized Screen createScreen(String name) {
        Screen stored = findScreen(name);
        // With no stored JSON there is nothing to copy from. Any failure while parsing or
        // constructing gives null instead of an exception.
        if (stored == null || stored.json == null) return null;
        try {
            // The copy is rebuilt from the stored JSON, so changing it does not change the cached
            // screen; dbData is carried over as is.
            Screen copy = new Screen(new JSONObject(stored.json));
            copy.dbData = stored.dbData;
            return copy;
        } catch (Exception e) {
            return null;
        }
    }

    /** The stored version of this screen, or the screen itself when none is stored. */
    public Screen updateScreen(Screen screen) {
        // The match is by name only; a screen with a null name gets null from findScreen and comes
        // back unchanged.
        Screen stored = findScreen(screen.name);
        return stored != null ? stored : screen;
    }

    /** Stores a screen, replacing the stored screen of the same name. */
    public synchronized void saveScreen(Screen screen) {
        // Filling the cache first means a save made before any lookup still finds the stored
        // screen of the same name and replaces it.
        loadAll();
        Screen old = screen.name != null ? cache.get(screen.name) : null;
        // Deletes only a different object that is already saved (getId not null). Saving the same
        // object again just updates its row.
        if (old != null && old != screen && old.getId() != null) {
            old.delete();
        }
        screen.save();
        remember(screen);
    }

    public void register(Screen screen) {
        saveScreen(screen);
    }

    /** The data map as JSON text, for Screen.dbData. */
    public String serializeData(HashMap<String, Object> data) {
        // A null map stays null instead of becoming an empty object; deserializeData reads the
        // text back.
        return data == null ? null : new JSONObject(data).toString();
    }

    /** Removes every stored screen. */
    public synchronized void clearScreens() {
        deleteAll(Screen.class);
        // Clears the map after the delete so no deleted screen is returned, and the next lookup
        // reloads from the database.
        cache.clear();
    }

    /**
     * Removes the stored credentials and tokens and the login's user and authentication data (so
     * that only a new token pair remains); the member's session stays (clearSession).
     */
    public synchronized void clearAll() {
        deleteAll(CredentialRecord.class);
        deleteAll(TokenRecord.class);
        deleteAll(AuthDataRecord.class);
        deleteAll(AuthenticationRecord.class);
    }

    /** Removes the member's stored session (its biometric setting with it): the member signed out. */
    public synchronized void clearSession() {
        deleteAll(UserSession.class);
    }

    /**
     * Loads every record of the type, then deletes them one by one.
     */
    private static void deleteAll(Class<? extends Model> type) {
        for (Model record : new Select().from(type).execute()) {
            record.delete();
        }
    }

    /*********************************************************************************************
     * The member's session
     *********************************************************************************************/

    /** The stored session of the signed-in member (its user_data read back), or null. */
    public UserSession loadUserSession() {
        // executeSingle takes the first row or null, so only one stored session is read; the value
        // returned is what restore gives back.
        UserSession session = new Select().from(UserSession.class).executeSingle();
        return session != null ? session.restore() : null;
    }

    /**
     * getSession, getUserSession, getCurrentUser and getAccount all query the database on each
     * call and never read GardafenSdk.currentUser.
     */
    public UserSession getSession() {
        return loadUserSession();
    }

    public UserSession getUserSession() {
        return loadUserSession();
    }

    public UserSession getCurrentUser() {
        return loadUserSession();
    }

    public UserSession getAccount() {
        return loadUserSession();
    }

    /*********************************************************************************************
     * Login data
     *********************************************************************************************/

    /** Stores the login's "data" object (sent back in the authentication-data header). */
    public void saveUserData(JSONObject data) {
        // Each call adds a record; earlier ones stay until clearUserData or clearAll.
        new AuthDataRecord(data.toString()).save();
    }

    public void clearUserData() {
        deleteAll(AuthDataRecord.class);
    }

    public AuthDataRecord loadAuthData() {
        // The first stored record, or null when none is stored.
        return new Select().from(AuthDataRecord.class).executeSingle();
    }

    /** Stores the login's "authentication_sso" object (sent back in the authentication-sso header). */
    public void saveAuthentication(JSONObject authentication) {
        // Like saveUserData, each call adds a record; clearAuthentication or clearAll removes
        // them.
        new AuthenticationRecord(authentication.toString()).save();
    }

    public void clearAuthentication() {
        deleteAll(AuthenticationRecord.class);
    }

    public AuthenticationRecord loadAuthentication() {
        return new Select().from(AuthenticationRecord.class).executeSingle();
    }

    /*********************************************************************************************
     * Geofence campaigns
     *********************************************************************************************/

    /** The stored campaigns, each with its notifications, places and data map (from dbData). */
    public List<Campaign> getCampaigns() throws JSONException {
        List<Campaign> campaigns = new Select().from(Campaign.class).execute();
        for (Campaign campaign : campaigns) {
            // readDefinition runs before setData, so notifications and places come from the
            // definition and the data map from dbData. A JSONException from any campaign ends the
            // whole call.
            campaign.readDefinition();
            campaign.setData(deserializeData(campaign.dbData));
        }
        return campaigns;
    }

    /**
     * Stores the campaigns the server sends with the settings, replacing those of the same name
     * (their trigger data stays) and removing the others.
     */
    public synchronized void saveCampaigns(JSONArray campaigns) {
        // A null array changes nothing, not even deletions; an empty array deletes every stored
        // campaign.
        if (campaigns == null) return;
        Map<String, Campaign> stored = new HashMap<>();
        // If two stored campaigns share a name, only the last one read is kept in the map to be
        // updated or deleted.
        for (Campaign campaign : new Select().from(Campaign.class).execute()) {
            stored.put(campaign.name, campaign);
        }
        for (int i = 0; i < campaigns.length(); i++) {
            JSONObject json = campaigns.optJSONObject(i);
            // Matched campaigns leave the map, so whatever remains after the loop is no longer
            // sent. For example, with A and B stored and B and C sent, B is updated, C is created
            // and A is deleted.
            Campaign campaign = stored.remove(json.optString("name"));
            if (campaign == null) campaign = new Campaign();
            // dbData is not touched, so a replaced campaign keeps its trigger data; a missing
            // radius becomes 0.
            campaign.name = json.optString("name");
            campaign.updatedDate = json.optString("updated");
            campaign.radius = json.optDouble("radius", 0);
            // The whole JSON is kept, so readDefinition later rebuilds notifications and places
            // from it.
            campaign.definition = json.toString();
            campaign.save();
        }
        for (Campaign gone : stored.values()) {
            gone.delete();
        }
    }

    /** The notification of that name of a stored campaign (its campaign set), or null. */
    public Notification getNotification(String name) throws JSONException {
        if (name == null) return null;
        // Every call reads all campaigns from the database; the first match in database order
        // wins.
        for (Campaign campaign : getCampaigns()) {
            for (Notification notification : campaign.notifications) {
                if (name.equals(notification.name)) {
                    // The back-reference is set only when missing, so callers can reach the
                    // campaign that holds the triggers.
                    if (notification.campaign == null) notification.campaign = campaign;
                    return notification;
                }
            }
        }
        return null;
    }

    /** The notification a geofence request names (its campaign holds the triggers), or null. */
    public Notification findCampaign(String notificationName) throws JSONException {
        return getNotification(notificationName);
    }

    /** The place of a stored campaign with this geofence id (its campaign set), or null. */
    public BaseFieldView findGeofence(String geofenceId) throws JSONException {
        if (geofenceId == null) return null;
        for (Campaign campaign : getCampaigns()) {
            // Same search as getNotification, matching a place by geofence id instead of a
            // notification by name.
            for (BaseFieldView geofence : campaign.geofences) {
                if (geofenceId.equals(geofence.id)) {
                    if (geofence.campaign == null) geofence.campaign = campaign;
                    return geofence;
                }
            }
        }
        return null;
    }

    /**
     * A data map read back from its JSON text (see serializeData): objects become HashMaps and
     * arrays ArrayLists; an empty map for null or unreadable text.
     */
    public static HashMap<String, Object> deserializeData(String json) {
        // Never returns null, so callers can use the map without a check.
        if (json == null || json.isEmpty()) return new HashMap<>();
        try {
            return toMap(new JSONObject(json));
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    private static HashMap<String, Object> toMap(JSONObject object) {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Nested values are converted recursively through toValue.
            map.put(key, toValue(object.opt(key)));
        }
        return map;
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.opt(i)));
            }
            return list;
        }
        // JSON null becomes a Java null but keeps its key. For example, {"a":null,"b":[1,{"c":2}]}
        // reads back as a={null}, b=[1, {c=2}].
        if (value == JSONObject.NULL) return null;
        return value;
    }
}
