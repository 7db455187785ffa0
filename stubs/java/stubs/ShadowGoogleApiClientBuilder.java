/*
 * Host part, not the app's: a stand-in for Google Play services, which is part of a phone and is
 * not on this host. This Robolectric shadow of GoogleApiClient.Builder (registered in
 * src/test/resources/robolectric.properties) makes build() return a small client that connects
 * at once and plays Location Services for the calls handed to execute(): GeofencingApi's
 * addGeofences is answered with a success Status, or refused with a SecurityException while
 * ACCESS_FINE_LOCATION isn't granted. The geofences it registers are kept with their PendingIntent,
 * so the start driver can play an entry.
 */
package stubs;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(GoogleApiClient.Builder.class)
public class ShadowGoogleApiClientBuilder {

    /** Registered geofences by request id, and the PendingIntent each was registered with. */
    private static final Map<String, Geofence> GEOFENCES = new HashMap<>();
    private static final Map<String, PendingIntent> INTENTS = new HashMap<>();

    @RealObject
    private GoogleApiClient.Builder builder;
    private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();

    @Implementation
    public GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks listener) {
        callbacks.add(listener);
        return builder;
    }

    @Implementation
    public GoogleApiClient build() {
        // Unlike the real Builder, which checks that at least one API was added, this build uses
        // none of the builder's settings except the connection callbacks, and returns a client
        // that always connects.
        return new Client(callbacks);
    }

    /** The geofence registered under that request id, or null. */
    public static Geofence geofence(String requestId) {
        return GEOFENCES.get(requestId);
    }

    /** The PendingIntent that Location Services sends on a transition of that geofence. */
    public static PendingIntent intent(String requestId) {
        return INTENTS.get(requestId);
    }

    /** The entry event Location Services fills into that PendingIntent: the geofences, marshalled. */
    public static Intent entryEvent(Geofence... geofences) {
        ArrayList<byte[]> fences = new ArrayList<>();
        for (Geofence geofence : geofences) {
            Parcel p = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(p, 0);
            fences.add(p.marshall());
            p.recycle();
        }
        String extra = "com.google.android.location.intent.extra.";
        return new Intent().putExtra(extra + "geofence_list", fences)
                .putExtra(extra + "transition", Geofence.GEOFENCE_TRANSITION_ENTER);
    }

    /** Only the members the app calls do anything; the others throw. */
    static class Client extends GoogleApiClient {

        private final List<ConnectionCallbacks> callbacks;
        private boolean connected;

        Client(List<ConnectionCallbacks> callbacks) {
            this.callbacks = new ArrayList<>(callbacks);
        }

        @Override
        public void connect() {
            // Connecting never fails here: each registered callback gets onConnected with a null
            // hint on a later main-looper turn, and no failure listener is ever called, whereas
            // the real client can report a failed connection.
            new Handler(Looper.getMainLooper()).post(() -> {
                connected = true;
                for (ConnectionCallbacks c : callbacks) {
                    c.onConnected(null);
                }
            });
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public Looper getLooper() {
            return Looper.getMainLooper();
        }

        /** Reads the request and PendingIntent the call carries, registers them, answers success. */
        @Override
        @SuppressWarnings("unchecked")
        public <A extends Api.AnyClient, T extends BaseImplementation.ApiMethodImpl<? extends Result, A>> T execute(T call) {
            // The client is not checked for being connected, which the real client requires before
            // it runs a call, and the result is set at once instead of arriving later from
            // Location Services.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Geofences need ACCESS_FINE_LOCATION");
            }
            GeofencingRequest request = null;
            PendingIntent intent = null;
            try {
                for (Field f : call.getClass().getDeclaredFields()) {
                    f.setAccessible(true);
                    if (f.getType() == GeofencingRequest.class) {
                        request = (GeofencingRequest) f.get(call);
                    } else if (f.getType() == PendingIntent.class) {
                        intent = (PendingIntent) f.get(call);
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (request == null || intent == null) {
                throw new UnsupportedOperationException(call.getClass().getName());
            }
            for (Geofence g : request.getGeofences()) {
                GEOFENCES.put(g.getRequestId(), g);
                INTENTS.put(g.getRequestId(), intent);
            }
            ((BasePendingResult<Result>) call).setResult(Status.RESULT_SUCCESS);
            return call;
        }

        @Override
        public ConnectionResult blockingConnect() {
            throw new UnsupportedOperationException();
        }

        @Override
        public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ConnectionResult getConnectionResult(Api<?> api) {
            throw new UnsupportedOperationException();
        }

        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void reconnect() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void registerConnectionCallbacks(ConnectionCallbacks listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void stopAutoManage(FragmentActivity activity) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasConnectedApi(Api<?> api) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isConnecting() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
            throw new UnsupportedOperationException();
        }
    }
}
