/*
 * Robolectric tests of how TabActivity gets the airport data (properties, ticker and header
 * picture) from the stub server at start. They check that the data shows in the header of the
 * flight list and of the detail view, that it is fetched again on a fixed schedule until the
 * activity is destroyed, and that it comes back from saved state. TabActivity keeps this data in
 * static fields that last for the whole process, so every test first resets them through
 * reflection.
 */
package cgn.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.*;
import android.os.Bundle;
import android.view.View;
import android.widget.*;

import cgn.app.fragments.FlightFragmentTemplate;
import cgn.app.json.JSONParser;
import cgn.app.util.UserUtil;
import cgn.app.view.TabButton;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AirportDataTest extends AppTestBase {

    private static final String NEWS = "Welcome to Example Airport. Please arrive two hours before departure.";

    /**
     * getDeclaredField finds only fields declared on TabActivity itself, and setAccessible lets
     * the tests read and write its private fields. The static fields are set through a null
     * target; the scheduler field is read from the activity.
     */
    private static Field field(String name) throws Exception {
        Field f = TabActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Forgets the airport data TabActivity keeps for the process, as a new process would. */
    @Before
    public void forgetAirportData() throws Exception {
        // The recreation test checks this list for entries, so each test must start with it empty.
        field("locationList").set(null, new ArrayList<>());
        for (String name : new String[] {"picofday", "picofdayD", "ticker", "headerImageUrl", "terminalMap"}) {
            field(name).set(null, null);
        }
    }

    /**
     * If the click starts no activity, opened is null and the test fails at getAction.
     */
    private void assertOpens(View view, String url) {
        view.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
    }

    private void assertHeader(View header) {
        ImageView picture = header.findViewById(R.id.window);
        // assertSame requires the very bitmap the activity holds, not an equal copy.
        assertSame(activity.getPicofdayD(), ((BitmapDrawable) picture.getDrawable()).getBitmap());
        TextView ticker = header.findViewById(R.id.ticker_text);
        assertEquals(NEWS, ticker.getText().toString());
        assertEquals(Color.WHITE, ticker.getCurrentTextColor());
        assertEquals(0xCC1565C0, ((ColorDrawable) ticker.getBackground()).getColor());
        assertOpens(ticker, "https://www.airport.example/news/");
    }

    private void startAndWaitForAirportData() {
        startWithDepartures();
        // The properties request is part of the condition, so waiting on the picture and ticker
        // alone is not enough.
        assertTrue(Host.waitFor(() -> activity.getPicofdayD() != null && TabActivity.getTicker() != null
                && !requests("mode=PROPERTIES").isEmpty(), 10));
        // The condition never holds, so this call simply waits out its whole time while the data
        // is fetched a second time.
        Host.waitFor(() -> false, 1); // the second round of the same requests
    }

    @Test
    public void startFetchesAirportDataAndShowsPictureAndTickerInHeaders() throws Exception {
        startAndWaitForAirportData();
        // Every data request must carry this exact suffix with the device id and version.
        String user = "?os=android&tx_cgnapp_pi1[uid]=" + UserUtil.getUUID(activity) + "&v=a3";
        assertFalse(requests("/app/properties.json" + user).isEmpty());
        assertFalse(requests("/app/ticker.json" + user).isEmpty());
        assertFalse(requests("/app/header.png").isEmpty());
        assertEquals("https://www.airport.example/app/map.png", TabActivity.getTerminalMap());

        FlightFragmentTemplate list = shownList();
        assertHeader(header(list));
        assertOpens(header(list).findViewById(R.id.window), "https://www.airport.example/");
        // a list shown after the data came in has the ticker too
        ((TabButton) header(list).findViewById(R.id.segmentedbutton)).getChildAt(1).performClick();
        idle();
        list = waitForList(20);
        assertEquals(NEWS, ((TextView) header(list).findViewById(R.id.ticker_text)).getText().toString());
        // Position 1 is the first flight, because position 0 is the header; tapping it fills
        // fragment_detailview.
        tap(list, 1);
        assertHeader(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_detailview).requireView());

        // and again every 300 s
        RunnableScheduledFuture<?> next = (RunnableScheduledFuture<?>)
                ((ScheduledThreadPoolExecutor) field("scheduler").get(activity)).getQueue().peek();
        // The head of the scheduler queue is the next data refresh.
        assertTrue(next.isPeriodic());
        long delay = next.getDelay(TimeUnit.SECONDS);
        // The lower bound of 280 leaves room for up to 20 s spent since the refresh was scheduled.
        assertTrue("next in " + delay + " s", delay > 280 && delay <= 300);
        // until the activity is gone
        controller.pause().stop().destroy();
        assertTrue(((ExecutorService) field("scheduler").get(activity)).isShutdown());
    }

    @Test
    public void tickerWithAPercentSignAndNoLinkShowsAndOpensNothing() throws Exception {
        startAndWaitForAirportData();
        // This ticker has only news, so its colour, background and url stay null. The tab switch
        // that follows builds a new header from it.
        field("ticker").set(null, new JSONParser().parseTicker("{\"news\":\"20% off at P2\"}"));
        ((TabButton) header(shownList()).findViewById(R.id.segmentedbutton)).getChildAt(1).performClick();
        idle();
        FlightFragmentTemplate list = waitForList(20);
        tap(list, 1);
        for (View header : new View[] {header(list),
                activity.getSupportFragmentManager().findFragmentById(R.id.fragment_detailview).requireView()}) {
            TextView ticker = header.findViewById(R.id.ticker_text);
            assertEquals("20% off at P2", ticker.getText().toString());
            ticker.performClick();
            // Without a url, tapping the ticker must start no activity.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void airportDataSurvivesRecreation() throws Exception {
        startAndWaitForAirportData();
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // The static data and the request log are cleared, so all that follows comes from the
        // saved bundle alone.
        forgetAirportData();
        StubServer.clearReceived();

        // Only create runs, so the restored state is checked before the activity starts.
        TabActivity again = Robolectric.buildActivity(TabActivity.class).create(saved).get();
        assertEquals(NEWS, TabActivity.getTicker().getNews());
        assertEquals("https://www.airport.example/app/map.png", TabActivity.getTerminalMap());
        assertFalse(((List<?>) field("locationList").get(null)).isEmpty()); // so nothing is fetched again
        // the picture is loaded again from the saved address
        assertTrue(Host.waitFor(() -> again.getPicofdayD() != null, 10));
        // The request log was cleared, so this header request comes from the restored activity.
        assertFalse(requests("/app/header.png").isEmpty());
    }
}
