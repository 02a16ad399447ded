/*
 * Holds one geofence place. Campaign.readDefinition fills in id, name, position, radius and
 * campaign; transitionType, delay, notificationName and distMiles keep their defaults until other
 * code sets them.
 */
package model;

/** A geofence: a circle around a place of a campaign and the notification shown there. */
public class BaseFieldView implements Comparable<BaseFieldView> {

    public String id;
    /** The place's name. */
    public String name;
    public double latitude;
    public double longitude;
    /** Radius in meters; 0 means the campaign's radius. */
    public double radius;
    /** The Geofence transition types it reports. */
    public int transitionType;
    /** Minutes the member must stay before it triggers. */
    public int delay;
    public String notificationName;
    public Campaign campaign;
    /** Distance from the member's last location, in miles. */
    public float distMiles;

    /** Nearer geofences come first. */
    @Override
    public int compareTo(BaseFieldView other) {
        // Float.compare keeps the order total even when a distance is NaN; places never measured
        // have distMiles 0, so they sort first.
        return Float.compare(distMiles, other.distMiles);
    }

    /** The place as "latitude:longitude", the form its triggers are recorded in. */
    @Override
    public String toString() {
        return latitude + ":" + longitude;
    }
}
