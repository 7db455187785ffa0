/*
 * Tests the flight lists of the flights tab. Departures load page 1 with 20 flights, along with a
 * waiting-time web page in the header. The footer at the last position loads the next page and
 * disappears when no more are left. The update menu item and the pull gesture each reload page 1
 * in place. Segment 1 of the header's button replaces the departures with arrivals. After tab
 * changes, a list is still attached. Request counts come from requests(), and clearReceived resets
 * them before each step being measured.
 */
package cgn.app.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cgn.app.AppTestBase;
import cgn.app.R;
import cgn.app.view.TabButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FlightListTest extends AppTestBase {

    private static View footer(FlightFragmentTemplate f) {
        ListView list = f.getListView();
        // The footer is the last adapter position, built fresh rather than taken from the list
        // view's children.
        return list.getAdapter().getView(list.getCount() - 1, null, list);
    }

    private static TabButton segments(FlightFragmentTemplate f) {
        return header(f).findViewById(R.id.segmentedbutton);
    }

    /** Waits for the reload's answer: page 1 again, in place of what the list held. */
    private static void assertReloadedFirstPage(FlightFragmentTemplate f) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) f.requireView();
        // The wait needs both a page 1 request and the spinner stopped, so the answer has been
        // applied.
        assertTrue(Host.waitFor(() -> !requests("mode=D&flightsperpage=20&page=1").isEmpty() && !swipe.isRefreshing(), 10));
        assertEquals(1, requests("mode=D&flightsperpage=20&page=1").size());
        // Still 20 rows: the reload replaced the list rather than appending page 1 again.
        assertEquals(20, f.getListAdapter().getCount());
    }

    @Test
    public void departuresShowFirstPageOfTwentyWithWaitingTime() {
        FlightFragmentTemplate departures = startWithDepartures();
        assertSame(DepartureFragment.class, departures.getClass());
        assertEquals(1, requests("mode=D&flightsperpage=20&page=1").size());
        assertEquals(20, departures.getListAdapter().getCount());
        assertRow(departures, 0, "Departures", "05:40", "XY 1690|Berlin (BLN)"); // airport time (CET)
        assertRow(departures, 19, "ZX 1286|Berlin (BLN)");
        WebView waiting = header(departures).findViewById(R.id.webview);
        assertEquals("https://www.airport.example/waitingtime/", shadowOf(waiting).getLastLoadedUrl());
        // The footer is visible while another page can be loaded.
        assertEquals(View.VISIBLE, footer(departures).getVisibility());
    }

    @Test
    public void footerLoadsTheNextPage() {
        FlightFragmentTemplate departures = startWithDepartures();
        StubServer.clearReceived();
        // Tapping the last position, the footer, asks for page 2.
        tap(departures, departures.getListView().getCount() - 1);
        // Page 2 adds 7 flights, for 20 + 7 = 27. Its shorter length means no page follows, so the
        // footer goes.
        assertEquals(27, waitForList(27).getListAdapter().getCount());
        assertEquals(1, requests("mode=D&flightsperpage=20&page=2").size());
        assertEquals(View.GONE, footer(departures).getVisibility());
    }

    @Test
    public void updateItemAndPullToRefreshReloadTheFirstPage() {
        FlightFragmentTemplate departures = startWithDepartures();
        StubServer.clearReceived();
        shadowOf(activity).clickMenuItem(R.id.update);
        assertReloadedFirstPage(departures);

        StubServer.clearReceived();
        ((SwipeRefreshLayout) departures.requireView()).setRefreshing(true); // the pull gesture
        departures.onRefresh();
        assertReloadedFirstPage(departures);
    }

    @Test
    public void arrivalsButtonShowsFirstPageOfTwentyArrivals() {
        FlightFragmentTemplate departures = startWithDepartures();
        segments(departures).getChildAt(1).performClick();
        idle();
        FlightFragmentTemplate arrivals = waitForList(20);
        assertSame(ArrivalFragment.class, arrivals.getClass());
        assertEquals(1, requests("mode=A&flightsperpage=20&page=1").size());
        assertEquals(20, arrivals.getListAdapter().getCount());
        assertRow(arrivals, 0, "Arrivals", "XY 2890|Dresden (DRS)");
        assertEquals(1, segments(arrivals).getPushedButtonIndex());
        assertFalse(departures.isAdded()); // replaced, not left below

        // Back from another tab, the flights tab shows a list in its new view again.
        activity.selectTab(1);
        idle();
        activity.selectTab(0);
        idle();
        // The list found must be in the window, not a detached view left over from before.
        assertTrue(waitForList(20).requireView().isAttachedToWindow());
    }
}
