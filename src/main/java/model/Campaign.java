/*
 * Stores a geofence campaign as an ActiveAndroid row, with its server definition kept as JSON
 * text. readDefinition turns that text into Notification and BaseFieldView lists. These lists have
 * no @Column, so they start empty on every load and must be rebuilt by calling readDefinition. The
 * data map is not a column either, and getData and setData hand out the map object itself.
 */
package model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A geofence campaign: the places it watches, the notifications it shows there, and its stored
 * data (e.g. "triggered_notifications"), kept serialized in dbData.
 */
@Table(name = "Campaigns")
public class Campaign extends Model {

    @Column(name = "name")
    public String name;

    /** When the server last changed the campaign. */
    @Column(name = "updated_date")
    public String updatedDate;

    /** Radius in meters used by geofences that give none. */
    @Column(name = "radius")
    public double radius;

    /** The campaign's data map, serialized. */
    @Column(name = "db_data")
    public String dbData;

    /** The campaign as the server sends it (with the settings): its notifications and places. */
    @Column(name = "definition")
    public String definition;

    public List<Notification> notifications = new ArrayList<>();

    public List<BaseFieldView> geofences = new ArrayList<>();

    private HashMap<String, Object> data = new HashMap<>();

    public Campaign() {
    }

    /** Fills the notifications and places from the definition, each pointing back at this campaign. */
    public void readDefinition() throws JSONException {
        // A definition that is not valid JSON throws JSONException here, before anything is
        // cleared, so the lists from an earlier read stay.
        JSONObject json = new JSONObject(definition);
        // Clearing first makes a repeated call replace the lists instead of appending to them.
        notifications.clear();
        geofences.clear();
        JSONArray items = json.optJSONArray("notifications");
        // A missing "notifications" array gives null, and the loop then runs zero times.
        for (int i = 0; items != null && i < items.length(); i++) {
            // getJSONObject throws when an entry is not an object, and the entries added before it
            // stay, so a failed read can leave a partial list.
            JSONObject item = items.getJSONObject(i);
            Notification notification = new Notification();
            notification.name = item.optString("name");
            // Only type has a default ("enter"); the other strings become "" and the ints 0 when
            // their key is absent.
            notification.type = item.optString("type", "enter");
            notification.title = item.optString("title");
            notification.message = item.optString("message");
            notification.titleDynamic = item.optString("titleDynamic");
            notification.messageDynamic = item.optString("messageDynamic");
            notification.delay = item.optInt("delay");
            notification.weekLimit = item.optInt("weekLimit");
            notification.minimumRepeatDelay = item.optInt("minimumRepeatDelay");
            notification.campaign = this;
            notifications.add(notification);
        }
        items = json.optJSONArray("geofences");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            BaseFieldView geofence = new BaseFieldView();
            geofence.id = item.optString("id");
            geofence.name = item.optString("name");
            // Latitude and longitude are required: getDouble throws when either is missing or not
            // a number, which ends the whole read. A missing radius becomes 0.
            geofence.latitude = item.getDouble("latitude");
            geofence.longitude = item.getDouble("longitude");
            geofence.radius = item.optDouble("radius", 0);
            geofence.campaign = this;
            geofences.add(geofence);
        }
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    public void setData(HashMap<String, Object> data) {
        // A null argument becomes an empty map, so getData never returns null.
        this.data = data != null ? data : new HashMap<>();
    }
}
