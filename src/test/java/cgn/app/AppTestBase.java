package cgn.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.Fragment;

import cgn.app.fragments.FlightFragmentTemplate;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.Host;
import stubs.StubServer;

/** Starts the stub servers and the main screen the way the phone does, and reads what it shows. */
public abstract class AppTestBase {

    protected ActivityController<TabActivity> controller;
    protected TabActivity activity;

    @Before
    public void startHost() {
        Host.start();
        StubServer.clearReceived();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected TabActivity startMain(Intent intent) {
        controller = Robolectric.buildActivity(TabActivity.class, intent).setup();
        return activity = controller.get();
    }

    protected FlightFragmentTemplate startWithDepartures() {
        startMain(null);
        return waitForList(20);
    }

    /** The flight list in fragment_container, once it holds at least that many rows. */
    protected FlightFragmentTemplate waitForList(int rows) {
        Host.waitFor(() -> shownList() != null && shownList().getListAdapter() != null
                && shownList().getListAdapter().getCount() >= rows, 10);
        return shownList();
    }

    protected FlightFragmentTemplate shownList() {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return f instanceof FlightFragmentTemplate ? (FlightFragmentTemplate) f : null;
    }

    /** Requests the stub server saw that contain all the parts. */
    protected static List<String> requests(String... parts) {
        return StubServer.requestLog().stream()
                .filter(r -> Arrays.stream(parts).allMatch(r::contains)).collect(Collectors.toList());
    }

    /** Shown texts of data row p (0 = first row under the header), each followed by '|'. */
    protected static String row(FlightFragmentTemplate f, int p) {
        StringBuilder out = new StringBuilder();
        text(f.getListAdapter().getView(p, null, f.getListView()), out);
        return out.toString();
    }

    /** Row p shows these texts, each a whole text of the row (as "XY 1690|Berlin (BLN)"). */
    protected static void assertRow(FlightFragmentTemplate f, int p, String... shown) {
        String row = "|" + row(f, p);
        for (String s : shown) assertTrue(row, row.contains("|" + s + "|"));
    }

    private static void text(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            text(((ViewGroup) v).getChildAt(i), out);
        }
    }

    protected static View header(FlightFragmentTemplate f) {
        ListView list = f.getListView();
        return list.getAdapter().getView(0, null, list);
    }

    /** Taps list position p (0 is the header) as the ListView does. */
    protected static void tap(FlightFragmentTemplate f, int p) {
        ListView list = f.getListView();
        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
        idle();
    }
}
