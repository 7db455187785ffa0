/*
 * Exercises the location feature on the main screen. The explanation dialog comes first, and its
 * positive button triggers the permission request with code 1. Granting it builds a new
 * GoogleApiClient and an enter-only geofence of radius 2000 around each landmark in
 * Constants.CGN_AREA_LANDMARKS. The "geocode" flag in the "geo" preferences turns true only after
 * the client connects on a later start. A transition delivered through a registered PendingIntent
 * starts a service. The second test runs GeofenceTransitionsIntentService directly and checks the
 * notification it posts. Both tests rely on the shared activity, controller, startMain and idle
 * helpers.
 */
package cgn.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.os.*;

import cgn.app.geofence.*;

import com.google.android.gms.common.api.*;
import com.google.android.gms.location.Geofence;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ShadowGoogleApiClientBuilder;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends AppTestBase {

    /**
     * Order matters: assertArrayEquals compares element by element, so this must list the
     * permissions in the order the activity requests them.
     */
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Appending "transition" to this prefix forms the extra key for the transition type, both when
     * sending the event and when reading it back from the started service.
     */
    private static final String EXTRA = "com.google.android.location.intent.extra.";

    /** Starts the main screen, dismisses its explanation and checks the request that follows. */
    private void explainAndAsk() {
        startMain(null);
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permissionrequest_title), shadowOf(explanation).getTitle());
        // No request exists yet, which proves that the permission is asked for only after the
        // explanation's positive button is clicked.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(LOCATION, request.requestedPermissions);
    }

    /**
     * Reads false when the flag was never written, because false is the default passed in.
     */
    private boolean recorded() {
        return activity.getSharedPreferences("geo", 0).getBoolean("geocode", false);
    }

    @Test
    public void grantBuildsClientWithEntryGeofencesAroundLandmarksAndRecordsSuccess() throws Exception {
        explainAndAsk();
        assertFalse(recorded()); // refused without the permission
        // The client is kept here so that the check below can prove the grant built a new client
        // rather than reusing this one.
        GoogleApiClient before = activity.mGoogleApiClient;
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        // Each 0 equals PackageManager.PERMISSION_GRANTED, one per permission. Request code 1
        // matches the code the activity used in explainAndAsk.
        activity.onRequestPermissionsResult(1, LOCATION, new int[] {0, 0});
        assertNotNull(activity.mGoogleApiClient);
        assertNotSame(before, activity.mGoogleApiClient);
        // A TreeSet makes the comparison with the landmark keys independent of list order.
        Set<String> ids = new TreeSet<>();
        for (Object o : activity.mGeofenceList) {
            Geofence g = (Geofence) o;
            ids.add(g.getRequestId());
            assertEquals(2000f, g.getRadius(), 0f);
            assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, g.getTransitionTypes());
        }
        // Equality shows that each landmark key has a fence and that no other request id was
        // added.
        assertEquals(new TreeSet<>(Constants.CGN_AREA_LANDMARKS.keySet()), ids);

        assertFalse(recorded()); // the new client connects at the next start
        // This cycle brings the activity back to the foreground, which is when the newly built
        // client connects.
        controller.pause().stop().restart().start().resume(); // home and back
        idle();
        assertTrue(recorded());
        // Location Services fills the event into the registered PendingIntent
        ShadowGoogleApiClientBuilder.intent("Terminal 1").send(activity, 0,
                new Intent().putExtra(EXTRA + "transition", Geofence.GEOFENCE_TRANSITION_ENTER));
        // Sending the PendingIntent shows up as a started service that carries the same transition
        // extra it was filled with.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, started.getIntExtra(EXTRA + "transition", -1));
        // the next start neither asks nor registers again
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        startMain(null);
        // The same dialog instance means no new explanation or request dialog was shown.
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        // The client stays null, so no geofences are registered again once the flag is recorded.
        assertNull(activity.mGoogleApiClient);
    }

    @Test
    public void enteringAGeofenceNotifiesWithLandmarksAndOpensApp() {
        // Started only so that the activity exists as a context for the service and the
        // notification manager.
        startMain(null);
        List<Geofence> fences = new ArrayList<>();
        // The order of these two ids is the order expected in the notification text, joined by ",
        // ".
        for (String id : new String[] {"Terminal 1", "Parking P2"}) {
            fences.add(new Geofence.Builder().setRequestId(id).setCircularRegion(50.88, 7.12, 2000f)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build());
        }
        Intent entry = ShadowGoogleApiClientBuilder.entryEvent(fences.toArray(new Geofence[0]))
                .setClass(activity, GeofenceTransitionsIntentService.class);
        // handleIntent runs the service's work on the test thread, so the notification exists as
        // soon as this returns.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, entry).create().handleIntent();
        Notification notice = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Terminal 1, Parking P2", shadowOf(notice).getContentText().toString());
        // The notification's content intent opens TabActivity, which is the main screen.
        assertEquals(TabActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
