/*
 * Turns geofence transition events from Google Play services into either a callback and broadcast
 * for the host app or a local notification. onHandleIntent takes a request id from the first
 * triggering geofence, then resolveRequest splits it into a notification name, region, geofence
 * and campaign, which it stores in instance fields that showNotification and the limit checks read
 * later, so resolveRequest must run before them. Each notification that is shown is appended to
 * the campaign's stored trigger history by recordTrigger. isLimitReached reads that history back
 * to enforce a weekly count and a per-location repeat delay.
 */
package com.gardafen.members.sdk.utils.geofence;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Pair;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkEvents;
import com.gardafen.members.sdk.GardafenSdk;

import app.attachment.AppUtils;
import app.attachment.TdLog;
import app.geofence.GeofenceHandler;

import res.BiometricsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import model.BaseFieldView;
import model.Campaign;

/**
 * A small intent service for handling geofencing events. This class subclasses IntentService, a
 * convenience class for handling asynchronous tasks outside of an activity's lifecycle in a
 * background thread.
 */
public final class GeofenceTransitionsIntentService extends IntentService
{
    /**
     * Holds the id of the first triggering geofence; it is not cleared between intents, so an
     * event with no geofences keeps the previous value.
     */
    private String requestId = "";
    private String notificationName = "";
    private String regionName = "";
    private String title = "";
    private String message = "";
    /**
     * Set by resolveRequest only when the request id has exactly one colon and the label matches a
     * tracked geofence; otherwise it stays null.
     */
    private BaseFieldView geofence = null;
    /**
     * Resolved from notificationName, and only after the geofence was found, so a non-null
     * campaign always comes with a non-null geofence.
     */
    private model.Notification campaign = null;

    public GeofenceTransitionsIntentService()
    {
        super("GeofenceTransitionsIntentService");
    }

    /**
     * Returns true when the notification must be suppressed. A missing campaign counts as reached,
     * and a missing or empty history counts as not reached.
     */
    private boolean isLimitReached(model.Notification campaign, BaseFieldView geofence)
    {
        if (campaign == null || campaign.campaign == null)
        {
            return true;
        }

        // Rebuilds the in-memory data from the stored string so the check sees what recordTrigger
        // last saved.
        campaign.campaign.setData(BiometricsHelper.deserializeData(campaign.campaign.dbData));
        Object dataObject = campaign.campaign.getData().get("triggered_notifications");
        if (dataObject instanceof HashMap)
        {
            HashMap<String, Object> triggeredNotifications = (HashMap<String, Object>)dataObject;
            dataObject = triggeredNotifications.get(campaign.name);
            if (dataObject != null && ((ArrayList<String>)dataObject).size() > 0)
            {
                ArrayList<String> notifications = (ArrayList<String>)dataObject;
                for (int i = 0; i < notifications.size(); i++)
                {
                    String triggered = notifications.get(i);
                    String[] triggeredSplit = triggered.split(":");
                    long timestamp = Long.parseLong(triggeredSplit[0]);
                    // 604800000 ms is seven days (7 × 24 × 3600 × 1000), so entries older than a
                    // week are dropped. The list is edited in place and i is stepped back after
                    // each removal so the next entry is not skipped.
                    if ((System.currentTimeMillis() - 604800000) > timestamp)
                    {
                        notifications.remove(i);
                        i--;
                    }
                }
                // With weekLimit 3 and two entries left in the week, the repeat-delay check
                // decides; with three left, the limit is reached.
                if (notifications.size() < campaign.weekLimit)
                {
                    return isWithinRepeatDelay(notifications, campaign.minimumRepeatDelay, geofence);
                }
                else
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Each entry is read as colon-separated fields: a millisecond timestamp, then latitude, then
     * longitude. Only entries whose coordinates exactly equal the geofence's are compared.
     */
    private boolean isWithinRepeatDelay(ArrayList<String> notifications, int minimumRepeatDelay, BaseFieldView geofence)
    {
        if (geofence == null)
        {
            // Without a geofence there is no location to compare, so the notification is
            // suppressed.
            return true;
        }
        if (minimumRepeatDelay == 0)
        {
            return false;
        }
        for (int i = 0; i < notifications.size(); i++)
        {
            String notification = notifications.get(i);
            String[] notificationSplit = notification.split(":");
            double latitude = Double.parseDouble(notificationSplit[1]);
            double longitude = Double.parseDouble(notificationSplit[2]);
            if (latitude == geofence.latitude && longitude == geofence.longitude)
            {
                long timestamp = Long.parseLong(notificationSplit[0]);
                // The age is converted to seconds, so minimumRepeatDelay is in seconds. For
                // example, with a delay of 3600 and an entry 600 s old, 600 < 3600 and the result
                // is true.
                long delta = ((System.currentTimeMillis() - timestamp) / 1000);
                if (delta < (long)minimumRepeatDelay)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads title, message, notificationName, geofence and campaign as resolveRequest left them.
     * Any exception, including a missing activity class, is logged, and then no notification is
     * posted or recorded.
     */
    private void showNotification()
    {
        try {
            String geofenceInfo = "<" + this.geofence.latitude + "," + this.geofence.longitude + ">";
            if (GardafenSdk.analytics != null)
            {
                GardafenSdk.analytics.trackScreen("notifications/geofence/" + notificationName + geofenceInfo);
                GardafenSdk.dispatchTracking();
            }
            Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext())
                    .setSmallIcon(GardafenSdk.analytics.getNotificationIcon())
                    .setContentText(message)
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(message))
                    .setContentTitle(title);
            notificationBuilder.setCategory(Notification.CATEGORY_ALARM);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // From Android O on, a notification needs a channel id to be shown.
                notificationBuilder.setChannelId("NOTIFICATION_CHANNEL_ID_GENERAL");
            }
            Intent travelNotificationIntent = new Intent();
            // The target activity is looked up by class name at run time.
            travelNotificationIntent.setClass(getApplicationContext(), Class.forName("com.gardafen.members.AppMainActivity"));
            travelNotificationIntent.putExtra("intent_geofence_notification_name", notificationName);
            travelNotificationIntent.putExtra("intent_geofence_label", geofenceInfo);

            final PendingIntent pendingIntent;
            // From Android S on, a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
            // added there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, travelNotificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else
            {
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, travelNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            notificationBuilder.setContentIntent(pendingIntent);
            if (GardafenSdk.analytics != null)
            {
                GardafenSdk.analytics.trackScreen("notifications/geofence/" + notificationName + geofenceInfo);
                GardafenSdk.dispatchTracking();
            }
            Notification notification = notificationBuilder.build();
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 makes each new geofence notification replace the previous one.
            notificationManager.notify(1, notification);
            // Runs only after notify succeeded, so the history counts only notifications that were
            // actually posted.
            recordTrigger(campaign, geofence);
        }
        catch (Exception e)
        {
            TdLog.error(this, "error displaying notification: " + e.getMessage());
        }
    }

    /**
     * Only the first triggering geofence is used. Its toString output is cut between the two
     * markers, and 10 is the length of "CIRCLE id:".
     */
    private void extractRequestId(List<Geofence> triggeringGeofences)
    {
        for (Geofence geofence : triggeringGeofences)
        {
            // Parse the serialized geofence ("CIRCLE id:<id> transitions:...")
            // and extract the id (this is the request ID)
            int index1 = geofence.toString().indexOf("CIRCLE id:");
            int index2 = geofence.toString().indexOf(" transitions:");
            requestId = geofence.toString().substring(index1 + 10, index2);
            break;
        }
    }

    /**
     * The request id has the form name:label, optionally with a third colon-separated part. With
     * "promo:store12", notificationName becomes "promo" and "store12" is looked up as the geofence
     * label.
     */
    private void resolveRequest() throws Exception
    {
        // Cleared first so that a geofence or campaign from an earlier intent cannot be reused.
        geofence = null;
        campaign = null;
        String[] requestIdSplit = requestId.split(":");
        if (requestIdSplit.length > 1)
        {
            String geofenceLabel = requestIdSplit[1];
            notificationName = requestIdSplit[0];
            if (AppUtils.countOccurrences(requestId, ":") > 1)
            {
                // With a third part, regionName is that part without its first two characters, and
                // geofence and campaign stay null. Outside delegation, isLimitReached then
                // suppresses the notification.
                regionName = requestIdSplit[2].substring(2);
            }
            else if ((geofence = GardafenSdk.tracker.findGeofence(geofenceLabel)) != null)
            {
                if (notificationName != null && !notificationName.isEmpty())
                {
                    regionName = geofence.name;
                    campaign = GardafenSdk.tracker.findCampaign(notificationName);
                    if (campaign != null)
                    {
                        // Resolve dynamic title and message
                        Pair<String, String> dynamicContent = GeofenceHandler.resolveTitleAndMessage(campaign.title, campaign.message, campaign.titleDynamic, campaign.messageDynamic, regionName);
                        title = dynamicContent.first;
                        message = dynamicContent.second;
                    }
                }
            }
        }
    }

    /**
     * Appends an entry of the current milliseconds plus the geofence's string form under the
     * campaign's name. The nested map and list are created when they are absent, and each branch
     * persists the data.
     */
    private void recordTrigger(model.Notification campaign, BaseFieldView geofence)
    {
        if (geofence == null)
        {
            return;
        }
        if (campaign == null || campaign.campaign == null)
        {
            return;
        }
        if (GardafenSdk.tracker == null)
        {
            return;
        }
        String dataString = System.currentTimeMillis() + ":" + geofence.toString();
        campaign.campaign.setData(BiometricsHelper.deserializeData(campaign.campaign.dbData));
        HashMap<String, Object> data = campaign.campaign.getData();
        Object dataObject = data.get("triggered_notifications");
        if (dataObject instanceof HashMap)
        {
            HashMap<String, Object> triggeredNotifications = (HashMap<String, Object>)dataObject;
            dataObject = triggeredNotifications.get(campaign.name);
            if (dataObject != null)
            {
                ArrayList<String> notifications = (ArrayList<String>)dataObject;
                notifications.add(dataString);
                saveCampaignData(campaign.campaign, data);
            }
            else
            {
                ArrayList<String> notifications = new ArrayList<>();
                notifications.add(dataString);
                triggeredNotifications.put(campaign.name, notifications);
                saveCampaignData(campaign.campaign, data);
            }
        }
        else
        {
            ArrayList<String> notifications = new ArrayList<>();
            notifications.add(dataString);
            HashMap<String, Object> triggeredNotifications = new HashMap<>();
            triggeredNotifications.put(campaign.name, notifications);
            data.put("triggered_notifications", triggeredNotifications);
            saveCampaignData(campaign.campaign, data);
        }
    }

    /**
     * GardafenSdk.tracker must be non-null; recordTrigger checks this before calling here.
     */
    private void saveCampaignData(Campaign campaign, HashMap<String, Object> data)
    {
        campaign.dbData = GardafenSdk.tracker.serializeData(data);
        campaign.save();
    }

    /**
     * Handles incoming geofencing intents.
     * @param intent carrying the geofencing event
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A failed event, or one with no request id, is logged and dropped before any state is
        // used.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError())
        {
            TdLog.error(this, "error code: " + geofencingEvent.getErrorCode());
            return;
        }
        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        // Extract the geofences that were triggered
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
        extractRequestId(triggeringGeofences);
        if (requestId.isEmpty())
        {
            TdLog.error(this, "error: No request ID");
            return;
        }
        try
        {
            // Exceptions such as a bad split or lookup end handling of this event.
            resolveRequest();
        }
        catch (Exception e)
        {
            TdLog.error(this, "error: processing Request ID: " + e.getMessage());
            return;
        }
        TdLog.info(this, "received " + triggeringGeofences.size() + " geofence events, transition type: " + geofenceTransition + ", notification: " + requestId);
        // Limits apply only when the app shows notifications itself; a delegated event always
        // reaches the listener and broadcast.
        if (!AppUtils.isGeofenceEventDelegated())
        {
            if (isLimitReached(campaign, geofence))
            {
                TdLog.warn(this, "limit reached for geofence notification");
                return;
            }
        }

        if (AppUtils.isGeofenceEventDelegated())
        {
            HashMap<String, Object> geofenceInfo = GeofenceHandler.getGeofenceInfo(getApplicationContext(), notificationName, regionName);
            if (SdkEvents.getGeofenceListener() != null)
            {
                SdkEvents.getGeofenceListener().onGeofenceEvent(geofenceInfo);
            }
            Intent intentBroadcast = new Intent("gardafen.intent.action.GEOFENCE_EVENT");
            if (geofenceInfo != null)
            {
                intentBroadcast.putExtra("gardafen_intent_geofence_payload", geofenceInfo);
            }
            // setPackage restricts delivery of the broadcast to this app's own receivers.
            intentBroadcast.setPackage(getPackageName());
            sendBroadcast(intentBroadcast);
        }
        else if (!MainActivity.isInForeground)
        {
            showNotification();
        }
    }
}
