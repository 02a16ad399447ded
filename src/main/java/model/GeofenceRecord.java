/*
 * Persists one geofence request ID as an ActiveAndroid row in GeofenceRecords. ActiveAndroid uses
 * the no-argument constructor to rebuild rows; the other constructor sets the ID for a new row.
 */
package model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** A geofence registered with the location service, stored by its request ID. */
@Table(name = "GeofenceRecords")
public class GeofenceRecord extends Model {

    /** "notificationName:geofenceId", at most 100 characters. */
    @Column(name = "geofence_id")
    public String geofenceId;

    public GeofenceRecord() {
    }

    public GeofenceRecord(String geofenceId) {
        this.geofenceId = geofenceId;
    }
}
