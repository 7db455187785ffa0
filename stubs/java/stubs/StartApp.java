/*
 * The start command's driver (host part, not the app's): starts the app the way the phone does,
 * under Robolectric with the replacement servers running: the manifest's launcher activity, the
 * gong to its end, then the activity it opens, and prints what the screen shows. It runs with
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dtap='STEP;STEP…']
 * where each step is done in turn, the screen printed after it:
 *   click:TEXT   taps the shown view with that text, the one on top if several (a tab, a
 *                button, a dialog's button, the action bar's Update)
 *   type:ID=TEXT types into the field with that id (search, search_by_flightnumber)
 *   row:N        taps row N of the list on top (0 is the first row under the list's header)
 *   back         presses the back key
 *   allow        answers the pending permission request as the user's Allow does
 *   home         leaves the app for the home screen and comes back to it
 *   enter:NAME   plays Location Services seeing the phone enter the geofence with that request
 *                id: sends its registered PendingIntent with the entry event, lets the service
 *                that it starts handle it and prints the notification posted
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @Test
    public void start() throws Exception {
        Host.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(launch);
        // The gong plays to its end, which opens the next activity.
        Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5);
        open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        String steps = System.getProperty("tap", "");
        for (String step : steps.split(";")) {
            if (!step.isBlank()) {
                run(step.trim());
                settle("after " + step.trim());
            }
        }
    }

    private void open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        settle(type.getSimpleName());
    }

    private void run(String step) throws Exception {
        String arg = step.substring(step.indexOf(':') + 1);
        if (step.startsWith("click:")) {
            View view = find(roots(), arg);
            while (view != null && !view.isClickable()) {
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            if (view == null) {
                throw new IllegalArgumentException("nothing shown to tap: " + arg);
            }
            view.performClick();
        } else if (step.startsWith("type:")) {
            String[] idText = arg.split("=", 2);
            int id = activity.getResources().getIdentifier(idText[0], "id", activity.getPackageName());
            ((TextView) activity.findViewById(id)).setText(idText[1]);
        } else if (step.startsWith("row:")) {
            List<ListView> lists = new ArrayList<>();
            for (View root : roots()) {
                collectLists(root, lists);
            }
            ListView list = lists.get(lists.size() - 1);
            int position = Integer.parseInt(arg) + list.getHeaderViewsCount();
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        } else if (step.equals("back")) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (step.equals("allow")) {
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length]; // PERMISSION_GRANTED each
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        } else if (step.equals("home")) {
            controller.pause().stop().restart().start().resume();
        } else if (step.startsWith("enter:")) {
            enter(arg);
        } else {
            throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    /** Sends the geofence's PendingIntent with an entry event as Location Services fills it in. */
    private void enter(String requestId) throws Exception {
        Geofence geofence = ShadowGoogleApiClientBuilder.geofence(requestId);
        if (geofence == null) {
            System.out.println("== no geofence registered as " + requestId + " ==");
            return;
        }
        ShadowGoogleApiClientBuilder.intent(requestId).send(activity, 0, ShadowGoogleApiClientBuilder.entryEvent(geofence));
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(Class.forName(started.getComponent().getClassName())
                .asSubclass(IntentService.class), started).create().handleIntent();
        for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("== notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " ==");
        }
    }

    /**
     * Waits until the screen stays the same for a second and nothing is loading, then prints it.
     */
    private void settle(String title) {
        String[] last = {""};
        int[] same = {0};
        Host.waitFor(() -> {
            String now = screen();
            same[0] = now.equals(last[0]) && !loading(activity.getWindow().getDecorView()) ? same[0] + 1 : 0;
            last[0] = now;
            return same[0] >= 5;
        }, 20);
        boolean registered = activity.getSharedPreferences("geo", 0).getBoolean("geocode", false);
        System.out.println("== " + title + " ==\n" + last[0] + "[geofences registered (geocode): " + registered + "]\n");
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        return roots;
    }

    private String screen() {
        StringBuilder out = new StringBuilder();
        for (View root : roots()) {
            print(root, out);
        }
        return out.toString();
    }

    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                print(adapter.getView(i, null, list), row);
                out.append(i < list.getHeaderViewsCount() ? "" : "  row " + (i - list.getHeaderViewsCount()) + ": ")
                        .append(row.toString().trim().replace("\n", " | ")).append('\n');
            }
        } else if (view instanceof WebView) {
            out.append("[web page ").append(((WebView) view).getUrl()).append("]\n");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                out.append(text).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * The last shown view with that text, which is the one drawn on top.
     */
    private static View find(List<View> roots, String text) {
        View found = null;
        for (View root : roots) {
            found = find(root, text, found);
        }
        return found;
    }

    private static View find(View view, String text, View found) {
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getHeaderViewsCount(); i++) {
                found = find(list.getAdapter().getView(i, null, list), text, found);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found = find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
        return found;
    }

    private static void collectLists(View view, List<ListView> lists) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            lists.add((ListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectLists(((ViewGroup) view).getChildAt(i), lists);
            }
        }
    }

    private static boolean loading(View view) {
        if (view instanceof SwipeRefreshLayout && ((SwipeRefreshLayout) view).isRefreshing()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (loading(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
