package model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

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

    public List<Notification> notifications = new ArrayList<>();

    public List<BaseFieldView> geofences = new ArrayList<>();

    private HashMap<String, Object> data = new HashMap<>();

    public Campaign() {
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    public void setData(HashMap<String, Object> data) {
        this.data = data != null ? data : new HashMap<>();
    }
}
