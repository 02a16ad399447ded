/*
 * Checks, under Robolectric, how the location client turns platform and Play services answers into
 * Tasks. A settings result becomes a response, a resolvable failure or a plain ApiException. A
 * completion that arrives through the callback's binder succeeds with true or fails with its
 * status code. The settings request survives a parcel round trip byte for byte, and the last
 * location falls back to the platform's newest fix. Each test reads its Task right after the
 * callback or call returns, and getResult on an unfinished Task throws, so every path tested here
 * must complete synchronously.
 */
package location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import fusedlocation.internal.FusedLocationResult;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // needs no start-up of the program
public class LocationClientRulesTest {

    /**
     * Feeds a non-success status through the settings callback and returns what the Task failed
     * with; getException gives null if the callback had succeeded instead, and the instanceof
     * checks below would then fail.
     */
    private static Exception settingsFailure(Status status) {
        TaskCompletionSource<LocationSettingsResponse> completer = new TaskCompletionSource<>();
        new LocationSettingsResponseCallback(completer).setResult(new LocationSettingsResult(status, null));
        return completer.getTask().getException();
    }

    @Test
    public void settingsResultBecomesResponseResolvableOrPlainFailure() {
        // The six flags are passed only to be read back; assertSame shows that the response hands
        // out this very object rather than a copy.
        LocationSettingsStates states = new LocationSettingsStates(true, true, false, false, false, false);
        TaskCompletionSource<LocationSettingsResponse> completer = new TaskCompletionSource<>();
        new LocationSettingsResponseCallback(completer).setResult(new LocationSettingsResult(Status.RESULT_SUCCESS, states));
        assertSame(states, completer.getTask().getResult().getLocationSettingsStates());

        // A status that carries a PendingIntent must fail as a ResolvableApiException that exposes
        // that same intent, so a caller can start the resolution; the PendingIntent is created
        // with an explicit FLAG_IMMUTABLE, as newer API levels require.
        PendingIntent resolution = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent(), PendingIntent.FLAG_IMMUTABLE);
        Exception resolvable = settingsFailure(new Status(6, "resolution required", resolution));
        assertTrue(resolvable instanceof ResolvableApiException);
        assertSame(resolution, ((ResolvableApiException) resolvable).getResolution());

        // A status without a resolution, 8516 here, must stay a plain ApiException that keeps its
        // code unchanged.
        Exception plain = settingsFailure(new Status(8516));
        assertFalse(plain instanceof ResolvableApiException);
        assertEquals(8516, ((ApiException) plain).getStatusCode());
    }

    /** The service's result arrives as binder transaction 1 carrying the parcelled result. */
    private static Task<?> completeThroughBinder(FusedLocationResult result) throws Exception {
        TaskCompletionSource<Object> completer = new TaskCompletionSource<>();
        LocationCompletionCallback callback = new LocationCompletionCallback(null, completer);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token must match the descriptor that the callback's stub enforces, or the call is
        // rejected; the int 1 ahead of the result is the marker that AIDL-generated code reads
        // before a non-null parcelable.
        data.writeInterfaceToken("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
        data.writeInt(1);
        result.writeToParcel(data, 0);
        // For a local binder, transact runs onTransact on this thread, so the Task is already
        // complete when it returns; transact returns true only if the callback handled code 1.
        assertTrue(callback.asBinder().transact(1, data, reply, 0));
        return completer.getTask();
    }

    @Test
    public void completionStatusSucceedsOrFailsAndMissingStatusIsCode8() throws Exception {
        // Traces the three cases: success completes with Boolean true, a status of 13 fails with
        // code 13, and a result with no status at all fails with code 8.
        assertEquals(true, completeThroughBinder(new FusedLocationResult(Status.RESULT_SUCCESS)).getResult());
        assertEquals(13, ((ApiException) completeThroughBinder(new FusedLocationResult(new Status(13))).getException()).getStatusCode());
        assertEquals(8, ((ApiException) completeThroughBinder(new FusedLocationResult(null)).getException()).getStatusCode());
    }

    @Test
    public void settingsRequestReadsBackAsWritten() {
        // A high-accuracy request every 10000 ms in a list of one, plus two flags and the provider
        // info, so that each kind of field gets written.
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000).build();
        LocationRequestInternal written = new LocationRequestInternal(Collections.singletonList(request), true, false,
                new ProviderInfo("com.example", "account", "client"));
        Parcel first = Parcel.obtain();
        written.writeToParcel(first, 0);
        // Rewinds the parcel; without this, createFromParcel would start reading after the written
        // data.
        first.setDataPosition(0);
        LocationRequestInternal read = LocationRequestInternal.CREATOR.createFromParcel(first);
        Parcel second = Parcel.obtain();
        read.writeToParcel(second, 0);
        // Compares bytes rather than fields: the read object, written again, matches only if the
        // reader consumes every field in the writer's order and drops none.
        assertArrayEquals(first.marshall(), second.marshall());
    }

    @Test
    public void lastLocationWithoutPlayServicesIsThePlatformsNewestFix() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's shadow lets the test set each provider's enabled state and stored last fix
        // directly.
        ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // GPS holds the older fix (time 1000) and network holds the newer one (time 2000, latitude
        // 47.5); the client must pick by time rather than by provider, so the network fix with
        // 47.5 is expected.
        Location older = new Location(LocationManager.GPS_PROVIDER);
        older.setTime(1000L);
        Location newer = new Location(LocationManager.NETWORK_PROVIDER);
        newer.setTime(2000L);
        newer.setLatitude(47.5);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, older);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, newer);

        // The asserts follow with no looper idling, so this path must return an already completed
        // Task.
        Task<Location> task = LocationProvider.getClient(context).getLastLocation();

        assertTrue(task.isSuccessful());
        assertEquals(47.5, task.getResult().getLatitude(), 0.0);
        assertEquals(2000L, task.getResult().getTime());
    }
}
