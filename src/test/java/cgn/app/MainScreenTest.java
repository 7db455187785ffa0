package cgn.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.*;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import cgn.app.fragments.*;
import cgn.app.util.UserUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

    /**
     * These two arrays are indexed alike: index i is tab i's label and its fragment class.
     */
    private static final String[] LABELS = {"Flights", "Parking", "News", "Coupons", "Info"};
    private static final Class<?>[] TABS = {FlightFragment.class, ParkingFragment.class,
            NewsFragment.class, CouponsFragment.class, InfoFragment.class};

    private TabHost tabHost() {
        return activity.findViewById(R.id.tabhost);
    }

    private FragmentManager fragments() {
        return activity.getSupportFragmentManager();
    }

    /** The tab is current, shows its fragment and highlighted icon; the others their normal icon. */
    private void assertTabShown(int tab) {
        idle();
        // The fragment tag is one-based. For example, tab 3 must show CouponsFragment under
        // "tab4".
        assertEquals(tab, tabHost().getCurrentTab());
        assertSame(TABS[tab], fragments().findFragmentByTag("tab" + (tab + 1)).getClass());
        for (int i = 0; i < 5; i++) { // menu_flightsa highlighted, menu_flightsp normal, ...
            ImageView icon = tabHost().getTabWidget().getChildAt(i).findViewById(R.id.imageView);
            // The drawable's source resource id is turned back into its entry name. For example,
            // with tab 3 current, icon 3 must be "menu_couponsa" and icon 0 "menu_flightsp".
            assertEquals("menu_" + LABELS[i].toLowerCase() + (i == tab ? "a" : "p"),
                    activity.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()));
        }
    }

    private void clickTab(int tab) {
        // idle lets the tab switch and its fragment transaction finish before the caller asserts.
        tabHost().getTabWidget().getChildAt(tab).performClick();
        idle();
    }

    private void startDeepLink(String target) {
        startMain(new Intent().putExtra("target", target));
    }

    private void pressBack() {
        // Back is sent as a down and up key pair, as a real key press arrives.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void mainScreenHasFiveTabsAndHighlightsTheChosenOne() {
        startMain(null);
        assertEquals(5, tabHost().getTabWidget().getChildCount());
        for (int i = 0; i < 5; i++) {
            TextView label = tabHost().getTabWidget().getChildAt(i).findViewById(R.id.textView);
            assertEquals(LABELS[i], label.getText());
        }
        assertTabShown(0);
        assertNull(ShadowToast.getTextOfLatestToast()); // online: no offline notice
        clickTab(3);
        assertTabShown(3);
        clickTab(0);
        assertTabShown(0);
        ActionBar bar = activity.getSupportActionBar();
        // This is an equality check, not a mask check, so the custom title view is the only
        // display option set.
        assertEquals(ActionBar.DISPLAY_SHOW_CUSTOM, bar.getDisplayOptions());
        assertEquals("Airport", ((TextView) bar.getCustomView()).getText());
    }

    @Test
    public void webTabsLoadTheirPageWithUserIdAndBackStepsBackInThePage() {
        startMain(null);
        WebView web = null;
        for (int tab = 1; tab < 5; tab++) {
            clickTab(tab);
            web = (WebView) fragments().findFragmentByTag("tab" + (tab + 1)).requireView();
            assertEquals("https://www.airport.example/" + LABELS[tab].toLowerCase() + "/?&tx_cgnapp_pi1[uid]="
                    + UserUtil.getUUID(activity), shadowOf(web).getLastLoadedUrl());
        }
        // the page engine's history: the start page, then a link followed in it
        String start = web.getUrl();
        shadowOf(web).pushEntryToHistory(start);
        shadowOf(web).pushEntryToHistory(start + "&more");
        pressBack();
        assertEquals(start, web.getUrl());
        // The page had history to go back to, so back was used by the page and the activity keeps
        // running.
        assertFalse(activity.isFinishing());
        shadowOf(web).pushEntryToHistory(start + "&more");
        // Up navigation also steps back inside the page when it has history.
        activity.onSupportNavigateUp();
        assertEquals(start, web.getUrl());
        pressBack(); // no page left to step back to: back leaves
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deepLinkGotoOneToFourOpensThatTabAndOtherLinksChangeNothing() {
        for (int tab = 1; tab <= 4; tab++) {
            // The digit after "goto" is the tab index, so goto1 to goto4 open tabs 1 to 4.
            startDeepLink("cgnapp://in_app?native_ios=goto" + tab);
            assertTabShown(tab);
        }
        // These links are ignored: goto5 is past the last tab, the second has no query, the third
        // has a different host and the fourth has no scheme. Each leaves tab 0 showing its 20-row
        // departures list.
        for (String other : new String[] {"cgnapp://in_app?native_ios=goto5", "cgnapp://in_app",
                "cgnapp://elsewhere?native_ios=goto3", "in_app?native_ios=goto3"}) {
            startDeepLink(other);
            assertTabShown(0);
            assertSame(DepartureFragment.class, waitForList(20).getClass());
        }
    }

    @Test
    public void deepLinkGotoZeroXOpensThatFlightsSubView() {
        Class<?>[] views = {DepartureFragment.class, ArrivalFragment.class, FlightSearchFragment.class};
        for (int sub = 0; sub < 3; sub++) {
            // In "goto0X", the digit X picks the flights sub-view: 0 is departures, 1 arrivals and
            // 2 search.
            startDeepLink("cgnapp://in_app?native_ios=goto0" + sub);
            assertTabShown(0);
            assertSame(views[sub], fragments().findFragmentById(R.id.fragment_container).getClass());
        }
    }

    @Test
    public void withoutNetworkAToastShowsAndFlightsAreStillRequested() {
        // With no active network, the app treats the device as offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        startMain(null);
        // The departures page is still requested exactly once despite the offline toast.
        assertTrue(Host.waitFor(() -> requests("mode=D&flightsperpage=20&page=1").size() == 1, 10));
        assertEquals(activity.getString(R.string.no_network_available), ShadowToast.getTextOfLatestToast());
    }
}
