/*
 * Keeps up to 20 geofences registered with Google Play location services, chosen as the ones
 * nearest the device. The set is rebuilt on a background looper thread whenever a location update
 * passes the time and distance filters. Each accepted update pairs every campaign's geofences with
 * that campaign's notifications, sorts the pairs by distance and registers the nearest ones,
 * removing the earlier set through a shared PendingIntent. When preference storage is used, it
 * also saves campaign and notification details as JSON so getGeofenceInfo can later rebuild a
 * triggered notification's title and message. Once the API client connects, periodic fused
 * location updates are requested, and they feed back into onLocationChanged.
 */
package app.geofence;

import com.google.android.gms.common.api.GoogleApiClient;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import app.attachment.AppUtils;
import app.attachment.BackgroundDownloader;
import app.attachment.JsonUtil;
import app.attachment.LocationPermissionHelper;
import app.attachment.TdLog;
import app.thread.LooperThread;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.utils.geofence.GeofenceTransitionsIntentService;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;

import model.BaseFieldView;
import model.Campaign;
import model.GeofenceRecord;
import model.Notification;

import com.google.android.gms.common.ConnectionResult;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Extends LooperThread so that all geofence rebuilding runs one update at a time on a single
 * background looper, which the constructor starts itself.
 */
public final class GeofenceHandler extends LooperThread {

    /**
     * Created lazily by connectApiClient and reused afterwards; it stays null until location
     * permission is granted and an app context exists.
     */
    private GoogleApiClient apiClient;
    /**
     * Cleared and refilled on each accepted location update, holding at most 20 entries;
     * buildGeofencingRequest hands this list to the client.
     */
    private List<Geofence> geofences;
    /**
     * When set, getGeofencePendingIntent returns it as is; otherwise a service PendingIntent is
     * built on each call.
     */
    private PendingIntent geofencePendingIntent;
    /**
     * The last location that passed every filter in onLocationChanged, used to drop repeats of the
     * same coordinates and to measure the distance traveled since.
     */
    private Location lastLocation;
    /**
     * The farthest distance in miles of any geofence registered so far. A value of -1 means none
     * has been registered yet, so the distance filter is skipped. The loop only ever raises it and
     * nothing lowers it.
     */
    private float trackedRadius;

    /**
     * Set once by requestLocationUpdates; a non-null value means periodic updates are already
     * requested and must not be requested again.
     */
    private LocationCallback locationListener = null;
    /**
     * Wall-clock time in milliseconds of the last accepted update; the value -1 disables the time
     * filter for the first update.
     */
    private long lastUpdateTime = -1;

    /**
     * Radius in meters used for a geofence whose radius is still zero after the campaign fallback.
     */
    private final float defaultRadius = 100;

    /**
     * Receives the connected client from connectApiClient.
     */
    public interface ClientCallback {
        void onConnected(GoogleApiClient client);
    }

    /**
     * Bound to this thread's looper; it stays null if the looper could not be obtained.
     */
    private Handler handler;

    /**
     * The thread must be started before getHandler is called: getLooper returns null for a thread
     * that is not alive, and otherwise blocks until run() has prepared the looper. This order
     * means the handler exists once the constructor returns.
     */
    public GeofenceHandler() {
        super("geofence_handler", 1);

        geofences = new ArrayList<Geofence>();
        trackedRadius = -1;
        start();
        getHandler();
    }

    /**
     * Asks the fused location provider for periodic updates that feed back into onLocationChanged.
     * Passing a null looper means callbacks arrive on the looper of the thread making this call.
     */
    private void requestLocationUpdates() {
        final LocationRequest request = new LocationRequest();
        // 15 minutes interval, this timer is not expected to be precise;
        request.setInterval(15 * 60 * 1000);
        // 5 minutes
        request.setFastestInterval(5 * 60 * 1000);
        request.setPriority(105);

        locationListener = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult a_result) {
                // A null or empty result is ignored; otherwise only the first location in the
                // batch is used.
                if(a_result == null || a_result.getLocations().size() == 0) return;
                onLocationChanged((Location) a_result.getLocations().get(0));
            }
        };

        LocationServices.getFusedLocationProviderClient(GardafenSdk.appContext).
                requestLocationUpdates(request, locationListener, null);
    }

    /**
     * Rebuilds details for a triggered region from the JSON saved in shared preferences. It looks
     * up the notification by key and resolves its title and message against the geofence name. If
     * the notification names a campaign, it then adds the campaign's name and update time. Returns
     * null when the name is null or the notification key is null or empty.
     */
    public static HashMap<String, Object> getGeofenceInfo(Context a_context, final String a_notification, final String a_name) {
        if(a_name == null || a_notification == null || a_notification.isEmpty()) {
            return null;
        }

        HashMap<String, Object> info = new HashMap<>();
        SharedPreferences prefs = AppUtils.getPreferences(a_context);
        // Both entries are written by onLocationChanged, only when preference storage is used,
        // keyed by campaign name and by notification name.
        String encodedGeofenceCampains = prefs.getString("gardafen_sdk_pref_geofence_campaigns", null);
        String encodedGeofenceNotifications = prefs.getString("gardafen_sdk_pref_geofence_notifications", null);
        String campainName = "";

        // getJSONObject throws JSONException when a key is absent, so an unknown notification or
        // campaign ends the try block. The error is logged, and the map keeps whatever was already
        // added, plus the name.
        try {
            JSONObject geofenceNotificationItem = new JSONObject(encodedGeofenceNotifications).getJSONObject(a_notification);
            if(geofenceNotificationItem != null) {
                campainName = geofenceNotificationItem.optString("campaign_name");
                Pair<String, String> result = resolveTitleAndMessage(
                        geofenceNotificationItem.optString("title"),
                        geofenceNotificationItem.optString("message"),
                        geofenceNotificationItem.optString("titleDynamic"),
                        geofenceNotificationItem.optString("messageDynamic"),
                        a_name);
                HashMap<String, Object> notificationInfo = new HashMap<>();
                notificationInfo.put("title", result.first);
                notificationInfo.put("message", result.second);
                notificationInfo.put("name", geofenceNotificationItem.optString("name"));
                notificationInfo.put("type", geofenceNotificationItem.optString("type"));
                notificationInfo.put("delay", geofenceNotificationItem.optInt("delay"));
                notificationInfo.put("weekLimit", geofenceNotificationItem.optInt("weekLimit"));
                notificationInfo.put("minimumRepeatDelay", geofenceNotificationItem.optInt("minimumRepeatDelay"));
                info.put("notification", notificationInfo);
            }
            // This step runs only when the saved notification entry named a campaign.
            if(!campainName.isEmpty()) {
                HashMap<String, Object> campainInfo = new HashMap<>();
                campainInfo.put("name", campainName);
                JSONObject geofenceCampainItem = new JSONObject(encodedGeofenceCampains).getJSONObject(campainName);
                if(geofenceCampainItem != null && geofenceCampainItem.has("updated")) {
                    campainInfo.put("updatedDate", geofenceCampainItem.optLong("updated"));
                }
                info.put("campaign", campainInfo);
            }
        } catch (Exception e) {
            TdLog.info(GeofenceHandler.class, "error processing: " + e.getMessage());
        }
        // An empty name is left out, so a lookup that finds nothing returns an empty map rather
        // than null.
        if(!a_name.isEmpty()) {
            info.put("name", a_name);
        }

        return info;
    }

    private PendingIntent getGeofencePendingIntent() {
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls match the same
        // PendingIntent, which lets removeGeofences in addGeofences target the regions added
        // earlier.
        Intent intent = new Intent(GardafenSdk.appContext, GeofenceTransitionsIntentService.class);
        return PendingIntent.getService(GardafenSdk.appContext,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    private GeofencingRequest buildGeofencingRequest() {
        // Returns null rather than an empty request when there is nothing to monitor; addGeofences
        // then does nothing.
        if(geofences.size() == 0) {
            return null;
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(1);

        builder.addGeofences(geofences);

        return builder.build();
    }

    /**
     * Creates the handler on first use. getLooper may block briefly until run() publishes the
     * looper, and it returns null if the thread has died. In that case nothing is cached, so later
     * calls try again.
     */
    private Handler getHandler() {
        if(handler != null) {
            return handler;
        }
        Looper looper_ = getLooper();
        if(looper_ != null) {
            handler = new Handler(looper_);
        }
        return handler;
    }
    /**
     * The dynamic templates are used only when both templates and the name are non-empty, and
     * every {geofence_name} is replaced; otherwise the static title and message are returned. For
     * example, a titleDynamic of "Near {geofence_name}" with the name "Dock" gives "Near Dock".
     * All three tested strings must be non-null, since isEmpty is called on them.
     */
    public static Pair<String, String> resolveTitleAndMessage(final String a_title, final String a_message, final String a_titleDynamic, final String a_messageDynamic, final String a_name){
        String title = a_title;
        String message = a_message;
         if(!a_titleDynamic.isEmpty() && !a_messageDynamic.isEmpty() && !a_name.isEmpty()) {
             title = a_titleDynamic.replace("{geofence_name}", a_name);
             message = a_messageDynamic.replace("{geofence_name}", a_name);
         }

        return new Pair<String, String> (title, message);
    }

    /**
     * Removal runs first, and the add waits until it completes, whether it succeeded or not. Both
     * calls use the same PendingIntent, so a removal that finished later would also drop the new
     * regions.
     */
    private void addGeofences() {
        final GeofencingRequest request = buildGeofencingRequest();
        if(request == null) return;
        final GeofencingClient client = LocationServices.getGeofencingClient(GardafenSdk.appContext);
        // The places registered before are removed first, so only the nearest set stays registered.
        client.removeGeofences(getGeofencePendingIntent())
                .addOnCompleteListener(task -> client.addGeofences(request, getGeofencePendingIntent()));
    }

    // connects the Google API client, or hands over the existing one once it is connected
    public void connectApiClient(final ClientCallback a_callback) {
        // Without location permission the method returns at once and the callback is never called.
        if (!LocationPermissionHelper.hasLocationPermission(GardafenSdk.appContext)) {
            return;
        }
        // The first call builds and connects a client, and its callback runs later from
        // onConnected. Later calls pass the client straight on if it is connected, or reconnect it
        // otherwise. A reconnect fires the listener built on the first call, so it runs the first
        // callback, not the one passed in.
        if (apiClient == null) {
            Context context = GardafenSdk.appContext;
            // With no app context the client stays null, so the next call tries again.
            if (context != null) {
                apiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle bundle) {
                                TdLog.info(this, "Google Api Client connected! ");
                                a_callback.onConnected(apiClient);
                            }

                            @Override
                            public void onConnectionSuspended(int i) {
                            }
                        })
                        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult result) {
                                TdLog.error(this, "failed to connect Google Api Client: " + result);
                            }
                        })
                        .addApi(LocationServices.API)
                        .build();
                apiClient.connect();
            }
        } else if (apiClient.isConnected()) {
            a_callback.onConnected(apiClient);
        } else {
            apiClient.reconnect();
        }
    }

    /**
     * location changed handler.
     * <p>
     * Runs on the handler thread: skips updates that are too close in time or distance,
     * then registers the nearest geofences again.
     *
     * @param a_loc Location
     */
    public void onLocationChanged(final Location a_loc) {
        // Returns without doing anything if the looper thread is gone, since no handler can then
        // be made.
        Handler handler_ = getHandler();

        if (handler_ == null) {
            return;
        }

        if (a_loc == null) {
            return;
        }

        handler_.post(new Runnable() {
            @Override
            public void run() {
                // The filters run in order on the handler thread: a missing context or background
                // downloading stops the update first, then identical coordinates, then the time
                // gap, then the distance check against trackedRadius.
                if (GardafenSdk.appContext == null) return;

                if ( BackgroundDownloader.enabled ) return;

                // Latitude and longitude must match exactly, so even small jitter counts as a new
                // location.
                if (lastLocation != null && a_loc.getLatitude() == lastLocation.getLatitude() && a_loc.getLongitude() == lastLocation.getLongitude()) return;

                TdLog.info(this, "GeofenceHandler: received location update " + a_loc + ", last known location: " + lastLocation);

                // The first accepted update skips this check; later updates are dropped while
                // elapsedMinutes is below 10.
                if (lastUpdateTime != -1) {
                    float elapsedMinutes = (float)(System.currentTimeMillis() - lastUpdateTime) / 100060;
                    TdLog.info(this, "GeofenceHandler: " + elapsedMinutes + " elapsed from last location update");

                    if (elapsedMinutes < 10) return;
                }

                // Movement in miles is compared with trackedRadius, and any update within that
                // distance is dropped. For example, with a trackedRadius of 3.2, a move of 1000 m
                // (about 0.62 miles) is dropped.
                if (lastLocation != null && trackedRadius != -1) {
                    float traveledDistanceMiles = metersToMiles(lastLocation.distanceTo(a_loc));
                    TdLog.info(this, "GeofenceHandler: " + traveledDistanceMiles + " miles traveled from last location update, trackedRadius: " + trackedRadius);

                    if(traveledDistanceMiles < trackedRadius) return;
                }

                // State changes only after every filter passes, so rejected updates never move the
                // reference point or the clock.
                lastUpdateTime = System.currentTimeMillis();
                lastLocation = a_loc;

                try {
                    // Any exception from here on, including one from the tracker, is caught and
                    // logged, and the regions already registered with the client stay in place.
                    List<Campaign> campaigns = GardafenSdk.tracker.getCampaigns();

                    List<BaseFieldView> geofenceList = new ArrayList<BaseFieldView>();
                    // Makes one candidate per notification and geofence pair: a campaign with 2
                    // notifications and 3 geofences yields 6 entries. Each entry carries the
                    // notification's transition type, delay and name.
                    for (Campaign campaign : campaigns) {
                        for (Notification notification : campaign.notifications) {
                            for (BaseFieldView geofence : campaign.geofences) {
                                BaseFieldView newGeofence = new BaseFieldView();
                                newGeofence.latitude = geofence.latitude;
                                newGeofence.longitude = geofence.longitude;
                                newGeofence.transitionType = parseTransitionType(notification.type);
                                newGeofence.delay = notification.delay;
                                newGeofence.notificationName = notification.name;
                                newGeofence.id = geofence.id;

                                newGeofence.radius = geofence.radius;
                                // A zero radius falls back to the campaign's radius.
                                if (newGeofence.radius == 0 || newGeofence.radius == Double.NaN) {
                                    newGeofence.radius = campaign.radius;
                                }
                                newGeofence.campaign = geofence.campaign;
                                newGeofence.name = geofence.name;
                                geofenceList.add(newGeofence);
                            }
                        }
                    }

                    //calculate distase between current location and geofences
                    geofences.clear();
                    Location geofenceLocation;
                    for (BaseFieldView geofence : geofenceList) {
                        // The Location only serves as an endpoint for distanceTo, so its provider
                        // name plays no part.
                        geofenceLocation = new Location("");
                        geofenceLocation.setLatitude(geofence.latitude);
                        geofenceLocation.setLongitude(geofence.longitude);
                        // distanceTo returns meters, which are converted here so that sorting and
                        // trackedRadius both work in miles.
                        geofence.distMiles = metersToMiles(a_loc.distanceTo(geofenceLocation));
                    }
                    // sort geofences from near to far, so the nearest ones are registered
                    Collections.sort(geofenceList);

                    // Filled only under preference storage, keyed by campaign name and by
                    // notification name, so each is stored once however many geofences share it.
                    HashMap<String, Object> encodedCampaigns = new HashMap<>();
                    HashMap<String, Object> encodedNotifications = new HashMap<>();

                    for (int i = 0; i < geofenceList.size(); i++) {
                        BaseFieldView geofence = geofenceList.get(i);
                        // A radius still zero after the campaign fallback gets defaultRadius of
                        // 100 meters.
                        float geofenceRadius = defaultRadius;
                        if (geofence.radius != 0) {
                            geofenceRadius = (float) (geofence.radius);
                        }
                        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
                        nf.setMinimumFractionDigits(4);

                        TdLog.info(this, "GeofenceHandler: adding geofence at distance: " + nf.format(geofence.distMiles) + ", coordinate: " + geofence.latitude + ", " + geofence.longitude + ", id: " + geofence.id + ", type: " + geofence.transitionType + ", delay: " + geofence.delay + " minutes, radius: " + geofenceRadius + " meters.");

                        // The request id is the notification name and geofence id joined by a
                        // colon, with ":__" and the geofence name appended under preference
                        // storage, for example "promo:42:__Dock". The GeofenceRecord uses the same
                        // id.
                        String geofenceRecordId = geofence.notificationName + ":" + geofence.id;
                        if (AppUtils.usesPreferenceStorage()) {
                            geofenceRecordId += ":__" + geofence.name;
                        }

                        // Ids are cut at 100 characters, so ids that differ only past that point
                        // become equal.
                        if (geofenceRecordId.length() > 100) {
                            // keep the id within 100 characters
                            geofenceRecordId = geofenceRecordId.substring(0, 100);
                        }
                        GeofenceRecord geofenceRecord = new GeofenceRecord(geofenceRecordId);
                        // A record is saved only when preference storage is not used; otherwise
                        // campaign and notification data go into the maps below.
                        if (!AppUtils.usesPreferenceStorage()) {
                            geofenceRecord.save();
                        }
                        else if (geofence.campaign != null) {
                            // Only the first geofence seen for a campaign stores that campaign's
                            // update date.
                            if (!encodedCampaigns.containsKey(geofence.campaign.name)) {
                                HashMap<String, Object> encodedItem = new HashMap<>();
                                encodedItem.put("updated", geofence.campaign.updatedDate);
                                encodedCampaigns.put(geofence.campaign.name, encodedItem);
                            }
                            // The notification is read from the tracker by name, and an unknown
                            // name adds nothing to the map.
                            Notification notification = GardafenSdk.tracker.getNotification(geofence.notificationName);
                            if (notification != null && !encodedNotifications.containsKey(geofence.notificationName)) {
                                HashMap<String, Object> encodedNotificationItem = new HashMap<>();
                                encodedNotificationItem.put("name", notification.name);
                                encodedNotificationItem.put("type", notification.type);
                                encodedNotificationItem.put("title", notification.title);
                                encodedNotificationItem.put("message", notification.message);
                                encodedNotificationItem.put("delay", notification.delay);
                                encodedNotificationItem.put("weekLimit", notification.weekLimit);
                                encodedNotificationItem.put("minimumRepeatDelay", notification.minimumRepeatDelay);
                                encodedNotificationItem.put("titleDynamic", notification.titleDynamic);
                                encodedNotificationItem.put("messageDynamic", notification.messageDynamic);
                                // notification.campaign must be non-null here; otherwise the
                                // exception aborts the whole rebuild.
                                encodedNotificationItem.put("campaign_name", notification.campaign.name);
                                encodedNotifications.put(geofence.notificationName, encodedNotificationItem);
                            }
                        }

                        // The loitering delay converts the notification delay from minutes to
                        // milliseconds, so a delay of 5 gives 300000.
                        geofences.add(new Geofence.Builder()
                                .setRequestId(geofenceRecordId)
                                .setCircularRegion(geofence.latitude, geofence.longitude, geofenceRadius)
                                .setExpirationDuration(-1L)
                                .setTransitionTypes(geofence.transitionType)
                                .setLoiteringDelay(geofence.delay * 60 * 1000)
                                .build());

                        // trackedRadius becomes the largest distance among the geofences added
                        // here and in all earlier updates.
                        if (geofence.distMiles > trackedRadius) {
                            trackedRadius = geofence.distMiles;
                        }
                        // keep at most 20 geofences
                        if (geofences.size() > 19) {
                            break;
                        }
                    }
                    // Each map is written only when it is non-empty, so a rebuild with no entries
                    // keeps the previously stored JSON. commit() writes synchronously on this
                    // thread.
                    if (AppUtils.usesPreferenceStorage()) {
                        // store campaigns and notifications info
                        SharedPreferences prefs = AppUtils.getPreferences(GardafenSdk.appContext);
                        if (encodedCampaigns.size() > 0) {
                            prefs.edit().putString("gardafen_sdk_pref_geofence_campaigns", JsonUtil.wrapJson(encodedCampaigns).toString()).commit();
                        }
                        if (encodedNotifications.size() > 0) {
                            prefs.edit().putString("gardafen_sdk_pref_geofence_notifications", JsonUtil.wrapJson(encodedNotifications).toString()).commit();
                        }
                    }

                    // try to connect location API client or reuse existing if already have one.
                    connectApiClient(new ClientCallback() {
                        @Override
                        public void onConnected(GoogleApiClient client) {
                            // Periodic updates are requested only once per instance; later
                            // rebuilds only replace the geofences.
                            if (locationListener == null) {
                                requestLocationUpdates();
                            }
                            addGeofences();
                        }
                    });
                } catch (Exception ex) {
                    TdLog.error(this, "GeofenceHandler :error adding geofences: " + ex.getMessage());
                }
            }
        });
    }

    /**
     * Any string other than "exit" or "dwell", including "enter" or an unknown word, yields 1. A
     * null string throws in the switch.
     */
    private  int parseTransitionType(String transitionTypeString) {
        // geofence transition bits: 1 enter, 2 exit, 4 dwell
        int transitionType = 1;
        switch (transitionTypeString) {
            case "exit":
                transitionType = 2;
                break;
            case "dwell":
                transitionType = 4;
                break;
        }

        return transitionType;
    }

    private float metersToMiles(float meters) {
        // For example, 1609 meters times this factor gives about 1.0 mile.
        return meters * 0.0006213712f;
    }
}
