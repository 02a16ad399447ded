/*
 * Plain holder for one campaign notification as Campaign.readDefinition fills it, with campaign
 * pointing back at the owner. When a key is missing from the definition, type becomes "enter", the
 * other strings "" and the counts 0.
 */
package model;

/**
 * A notification a geofence campaign shows when the member enters or leaves one of its places, and
 * how often it may be shown.
 */
public class Notification {

    public String name;
    /** The transition that shows it ("enter", "exit" or "dwell"). */
    public String type;
    public String title;
    public String message;
    /** Title and message with placeholders for the place's name. */
    public String titleDynamic;
    public String messageDynamic;
    /** Minutes the member must stay before it is shown. */
    public int delay;
    /** How many times it may be shown in a week. */
    public int weekLimit;
    /** Seconds that must pass before it is shown again at the same place. */
    public int minimumRepeatDelay;
    public Campaign campaign;
}
