package cgn.app.geofence;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import cgn.app.R;
import cgn.app.TabActivity;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

/**
 * Started by Location Services, through the PendingIntent TabActivity registers, on a geofence
 * transition. An entry shows a notification naming the entered landmarks, which opens the app
 * when tapped; errors and other transitions are only logged.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    private static final String CHANNEL_ID = "geofence";
    // One id for all entries, so a newer notification replaces the older one.
    private static final int NOTIFICATION_ID = 1;

    public GeofenceTransitionsIntentService() {
        // Names the worker thread, for debugging only.
        super("GeofenceTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null) {
            Log.e("CGN", "Geofence intent without an event");
            return;
        }
        if (event.hasError()) {
            Log.e("CGN", GeofenceStatusCodes.getStatusCodeString(event.getErrorCode()));
            return;
        }

        int transition = event.getGeofenceTransition();
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            // The request ids are the landmark names from Constants.CGN_AREA_LANDMARKS.
            String details = getTriggeringIds(event.getTriggeringGeofences());
            sendNotification(details);
            Log.i("CGN", "Geofence entered: " + details);
        } else {
            Log.e("CGN", "Geofence transition not handled: " + transition);
        }
    }

    // Joins the request ids, e.g. "Terminal 1, Parking P2".
    private static String getTriggeringIds(@Nullable List<Geofence> geofences) {
        StringBuilder ids = new StringBuilder();
        if (geofences != null) {
            for (Geofence geofence : geofences) {
                if (ids.length() > 0) {
                    ids.append(", ");
                }
                ids.append(geofence.getRequestId());
            }
        }
        return ids.toString();
    }

    /**
     * Posts a notification with the landmark names as text; tapping it opens TabActivity.
     * Without the notification permission (API 33+) the system drops it silently.
     */
    private void sendNotification(String details) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Channels exist from API 26 on; creating an existing one again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }

        Intent notificationIntent = new Intent(getApplicationContext(), TabActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.menu_flightsa)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(details)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
