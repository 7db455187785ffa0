/*
 * Tests the flight details screen. open finds a row whose text contains "|flight|" and taps it,
 * then returns the DetailsFragment placed in R.id.fragment_detailview. The tests check the fields,
 * the booking link and the up arrow. A refresh redraws only when the server's flight differs from
 * the one shown, and leaving during a refresh still stops the spinner. Bookmarks go through
 * DBHelper. stored writes them before the app starts, and storedFlights reads them back. A
 * bookmark appears as a "My flights" row above the departures, at most five are allowed, and the
 * update menu item refreshes or drops them.
 */
package cgn.app.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.ActionBar;

import cgn.app.AppTestBase;
import cgn.app.R;
import cgn.app.view.TabButton;
import cgn.app.model.Flight;
import cgn.app.util.DBHelper;
import cgn.app.xml.DateTool;

import java.time.*;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class DetailsFragmentTest extends AppTestBase {

    private final ZonedDateTime now = ZonedDateTime.now(ZoneId.of("CET")); // the airport's time

    /** Taps the first row showing that flight and returns the details it opens. */
    private static DetailsFragment open(FlightFragmentTemplate list, String flight) {
        // The scan has no upper bound, so the flight must be among the rows. The tap goes to
        // position p + 1, one above the row index that row() takes.
        int p = 0;
        while (!row(list, p).contains("|" + flight + "|")) p++;
        tap(list, p + 1);
        return (DetailsFragment) list.getParentFragmentManager().findFragmentById(R.id.fragment_detailview);
    }

    private static TextView shown(DetailsFragment d, int id) {
        return d.requireView().findViewById(id);
    }

    private static String text(DetailsFragment d, int id) {
        return shown(d, id).getText().toString();
    }

    private static void refresh(DetailsFragment d) {
        d.swipeLayout.setRefreshing(true); // the pull gesture
        d.onRefresh();
        // The refresh ends when the spinner stops, whether or not anything was redrawn.
        assertTrue(Host.waitFor(() -> !d.swipeLayout.isRefreshing(), 10));
    }

    /** Stores a departure bookmark as an earlier run of the app left it. */
    private void stored(String number, String to, ZonedDateTime when) {
        // The entry is built as a departure with an RFC-formatted date, so it reads back like a
        // bookmark made in the app.
        Flight f = new Flight();
        f.setFlightnumber(number);
        f.setRfcdate(DateTool.rfcFormat.format(Date.from(when.toInstant())));
        f.setMode("D");
        f.setDeparture(true);
        f.setDestination(to);
        f.setDestination_countrycode("ES");
        // The application context is used because in some tests this runs before startMain, when
        // no activity exists yet.
        DBHelper db = new DBHelper(org.robolectric.RuntimeEnvironment.getApplication());
        db.insertFlight(f);
        db.cleanup();
    }

    private List<Flight> storedFlights() {
        DBHelper db = new DBHelper(activity);
        List<Flight> flights = db.getFlights();
        db.cleanup();
        return flights;
    }

    private List<String> storedNumbers() {
        return storedFlights().stream().map(Flight::getFlightnumber).collect(Collectors.toList());
    }

    @Test
    public void tappedFlightShowsItsDetailsAndBookingLink() {
        FlightFragmentTemplate list = startWithDepartures();
        DetailsFragment d = open(list, "XY 1690");
        assertEquals("XY 1690", text(d, R.id.detail_flightnumber));
        assertEquals("Berlin (BLN)", text(d, R.id.detail_to));
        // Only the time is checked, since the date part before it depends on today.
        assertTrue(text(d, R.id.detail_departure).endsWith(" 05:40"));
        assertEquals("Terminal 1, counters 131-140", text(d, R.id.detail_checkin));
        assertEquals("Terminal 1, gate B2", text(d, R.id.detail_gate));
        shown(d, R.id.detail_book).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://booking.example/xy?flight=XY1690", opened.getDataString());

        ActionBar bar = activity.getSupportActionBar();
        // This is a mask test, because other display options may be set alongside the up arrow.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        activity.onSupportNavigateUp(); // up leaves the details, and the up arrow goes
        idle();
        assertNull(list.getParentFragmentManager().findFragmentById(R.id.fragment_detailview));
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        d = open(list, "ZX 1292"); // has no booking link
        assertEquals(View.GONE, shown(d, R.id.detail_book).getVisibility());
    }

    @Test
    public void pullToRefreshRedrawsOnlyWhenTheFlightChanged() {
        DetailsFragment d = open(startWithDepartures(), "QX 1179");
        TextView status = shown(d, R.id.detail_status);
        assertEquals("cancelled", status.getText().toString());
        // The text is marked so the next assertion can tell whether a redraw happened.
        status.setText("as drawn"); // a redraw would replace this
        refresh(d);
        assertEquals("as drawn", status.getText().toString());

        d.flight.setStatus("on time"); // what the phone knew is out of date now
        refresh(d);
        assertEquals("cancelled", status.getText().toString());
        // Both refreshes asked the server, one request each, even though only the second one
        // redrew.
        assertEquals(2, requests("flightnumber=QX+1179").size());
    }

    @Test
    public void refreshShowsAnArrivalGateThatWasNotKnownBefore() {
        ((TabButton) header(startWithDepartures()).findViewById(R.id.segmentedbutton)).getChildAt(1).performClick();
        idle();
        DetailsFragment d = open(waitForList(20), "YZ 2857");
        d.flight.setGate(null); // as a first answer without a gate had it
        d.flight.setStatus(null);
        // Redrawn without gate and status, the gate row is hidden.
        d.showDetailView(d.flight, d.mode);
        assertEquals(View.GONE, d.requireView().findViewById(R.id.detail_gate_row).getVisibility());
        refresh(d);
        assertEquals(View.VISIBLE, d.requireView().findViewById(R.id.detail_gate_row).getVisibility());
        // The server's answer has gate C6, so the refresh shows the row again and fills it in.
        assertEquals("C6", text(d, R.id.detail_gate));
    }

    @Test
    public void leavingTheDetailsWhileTheyRefreshDropsTheRedraw() {
        DetailsFragment d = open(startWithDepartures(), "QX 1179");
        d.flight.setStatus("on time"); // so the answer would redraw
        d.swipeLayout.setRefreshing(true);
        d.onRefresh();
        // Up navigation removes the details before the server's answer arrives.
        activity.onSupportNavigateUp();
        activity.getSupportFragmentManager().executePendingTransactions(); // before the answer
        assertFalse(d.isAdded());
        // Even though the fragment is gone, the answer still ends the refreshing state.
        assertTrue(Host.waitFor(() -> !d.swipeLayout.isRefreshing(), 10));
    }

    @Test
    public void bookmarkIsStoredShownFirstAndCanBeRemoved() {
        FlightFragmentTemplate list = startWithDepartures();
        Button button = (Button) shown(open(list, "XY 1690"), R.id.detail_bookmark);
        assertEquals("Bookmark", button.getText().toString());
        button.performClick();
        assertEquals("Remove bookmark", button.getText().toString());
        // One click stores the flight, and the button switches to its remove label.
        assertEquals(List.of("XY 1690"), storedNumbers());

        activity.onSupportNavigateUp();
        idle();
        // That makes 21 rows: 20 departures plus the bookmark. Row 0 holds the "My flights"
        // section with XY 1690, and row 1 starts the departures.
        assertEquals(21, list.getListAdapter().getCount());
        assertRow(list, 0, "My flights", "XY 1690");
        assertRow(list, 1, "Departures");

        button = (Button) shown(open(list, "XY 1690"), R.id.detail_bookmark);
        assertEquals("Remove bookmark", button.getText().toString());
        button.performClick();
        assertEquals("Bookmark", button.getText().toString());
        assertTrue(storedNumbers().isEmpty());
        // Removing the bookmark brings the list back to 20 rows at once.
        assertEquals(20, list.getListAdapter().getCount());
    }

    @Test
    public void sixthBookmarkIsRefusedWithASnackbar() {
        // This stores five bookmarks, AB 101 to AB 105, so the list below has 20 + 5 = 25 rows.
        for (int i = 1; i <= 5; i++) stored("AB 10" + i, "PLM", now);
        startMain(null);
        Button button = (Button) shown(open(waitForList(25), "XY 1690"), R.id.detail_bookmark);
        button.performClick();
        idle();
        ArrayList<View> snackbar = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(snackbar,
                "Bookmark limit reached\nYou can bookmark at most 5 flights", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, snackbar.size());
        // The refused bookmark leaves both the button and the stored count unchanged.
        assertEquals("Bookmark", button.getText().toString());
        assertEquals(5, storedNumbers().size());
    }

    @Test
    public void refreshUpdatesABookmarkTheServerReportsChanged() {
        stored("QX 1179", "BRC", now.with(LocalTime.of(11, 27))); // status unknown here, cancelled there
        startMain(null);
        // That is 21 rows: 20 departures plus the stored bookmark.
        waitForList(21);
        shadowOf(activity).clickMenuItem(R.id.update);
        // The update item also asks the server about the bookmark, and the stored copy takes the
        // server's status.
        assertTrue(Host.waitFor(() -> "cancelled".equals(storedFlights().get(0).getStatus()), 10));
    }

    @Test
    public void refreshRemovesADayOldBookmarkTheServerNoLongerKnowsButKeepsARecentOne() {
        // One bookmark is two days old and one is an hour old. Neither is known to the server.
        stored("ZZ 9001", "PLM", now.minusDays(2));
        stored("ZZ 9002", "PLM", now.minusHours(1));
        startMain(null);
        // That is 22 rows: 20 departures plus two bookmarks.
        FlightFragmentTemplate list = waitForList(22);
        shadowOf(activity).clickMenuItem(R.id.update);
        assertTrue(Host.waitFor(() -> !storedNumbers().contains("ZZ 9001")
                && requests("flightnumber=ZZ+9002").size() == 1, 10));
        Host.waitFor(() -> false, 1); // the recent one's answer is in too
        assertEquals(List.of("ZZ 9002"), storedNumbers());
        // Only the old bookmark was dropped, so the list has 20 departures plus ZZ 9002.
        assertEquals(21, list.getListAdapter().getCount());
        assertRow(list, 0, "ZZ 9002");
    }
}
