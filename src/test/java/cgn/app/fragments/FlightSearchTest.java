/*
 * Tests the flight search form and its results. openSearchNow presses segment 2 and keeps the
 * form. openSearch also waits for the destinations reply to fill the search field's suggestions,
 * then clears the recorded requests. search presses the search button and waits until the results
 * fragment shows its second child. The tests cover destination text and flight-number searches,
 * the country and destination dialogs, dropping a late destinations reply, ending the wait on a
 * failed reply, and paging through results.
 */
package cgn.app.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Message;
import android.widget.*;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cgn.app.AppTestBase;
import cgn.app.R;
import cgn.app.view.TabButton;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FlightSearchTest extends AppTestBase {

    /**
     * Set only by openSearchNow, so every test opens the search before calling view or click.
     */
    private FlightSearchFragment form;

    /** Opens the search form as its button does; the DESTINATIONS reply still waits in the queue. */
    private void openSearchNow() {
        ((TabButton) header(startWithDepartures()).findViewById(R.id.segmentedbutton)).getChildAt(2).performClick();
        // Running the transaction at once attaches the form before shownList looks it up.
        activity.getSupportFragmentManager().executePendingTransactions();
        form = (FlightSearchFragment) shownList();
    }

    /** Opens the search form as its button does, once the destinations are in. */
    private void openSearch() {
        openSearchNow();
        // A set adapter means the destinations reply was applied. The clear that follows keeps
        // that request out of later counts.
        assertTrue(Host.waitFor(() -> ((AutoCompleteTextView) view(R.id.search)).getAdapter() != null, 10));
        StubServer.clearReceived();
    }

    private TextView view(int id) {
        return form.requireView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Runs the search and waits until its results are shown. */
    private FlightSearchResultFragment search() {
        click(R.id.button_do_search);
        FlightSearchResultFragment results = (FlightSearchResultFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.fragment_searchlist);
        // Child 1 of the results' view switcher is what shows once the reply is in, whether or not
        // anything was found.
        assertTrue(Host.waitFor(() -> results.getVf().getDisplayedChild() == 1, 10));
        return results;
    }

    @Test
    public void searchForDestinationTextShowsItsDeparturesOrSaysNoneFound() {
        openSearch();
        view(R.id.search).setText("Atlantis");
        // "Atlantis" matches no destination, so the result is empty and the empty view shows its
        // text.
        FlightFragmentTemplate none = search();
        assertEquals(0, none.getListAdapter().getCount());
        assertEquals("No flights found.", ((TextView) none.requireView().findViewById(android.R.id.empty)).getText().toString());
        activity.onSupportNavigateUp();
        idle();

        view(R.id.search).setText("Palma");
        ((Spinner) form.requireView().findViewById(R.id.spinner_arr_dep)).setSelection(2);
        idle();
        FlightFragmentTemplate results = search();
        assertEquals(1, requests("mode=D&flightsperpage=20&page=1&destination=Palma").size());
        assertEquals(2, results.getListAdapter().getCount());
        assertRow(results, 0, "YZ 1183|Palma (PLM)");
        assertRow(results, 1, "QX 1172|Palma (PLM)");
    }

    @Test
    public void searchByFlightNumberOnAChosenDayInBothDirections() {
        openSearch();
        view(R.id.search).setText("Pal"); // left behind, hidden in flight-number mode
        ((TabButton) form.requireView().findViewById(R.id.segmented)).getChildAt(1).performClick();
        view(R.id.search_by_flightnumber).setText("YZ 1673");
        click(R.id.button_select_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // The search is for tomorrow, so the date sent differs from a default of today.
        day.add(Calendar.DAY_OF_MONTH, 1);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        search();
        // The date goes into the query as year, month and day digits run together.
        List<String> sent = requests("flightnumber=YZ+1673&date=" + String.format(Locale.ROOT, "%1$tY%1$tm%1$td", day));
        assertEquals(1, sent.size());
        // A flight-number search sends only the number and date, leaving out both the mode and the
        // leftover destination text.
        assertFalse(sent.get(0), sent.get(0).contains("mode="));
        assertFalse(sent.get(0), sent.get(0).contains("destination="));
    }

    @Test
    public void destinationTappedBeforeTheListArrivesOpensTheDestinations() {
        openSearchNow();
        // The dialog shown when the form opens is kept here, so a newer dialog can be detected.
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        view(R.id.button_select_destination).performClick();
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != welcome, 10));
        List<CharSequence> names = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        // The list holds destination names such as Madrid but not country names.
        assertTrue(names.toString(), names.contains("Madrid") && !names.contains("Spain"));
    }

    @Test
    public void destinationsArrivingAfterTheSearchWasLeftAreDropped() {
        openSearchNow();
        ((TabButton) form.requireView().findViewById(R.id.segmentedbutton)).getChildAt(0).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(form.isAdded());
        assertTrue(Host.waitFor(() -> !requests("mode=DESTINATIONS").isEmpty(), 10));
        Host.waitFor(() -> false, 2); // its reply comes in
        // The late reply did not bring the form back, and departures are still shown.
        assertSame(DepartureFragment.class, waitForList(20).getClass());
    }

    @Test
    public void aFailedSearchReplyEndsTheWaiting() {
        openSearch();
        FlightSearchResultFragment results = search();
        // The progress dialog and spinner are both put into their waiting state first, so the
        // failed reply must end both.
        results.showProgressDialog();
        SwipeRefreshLayout spinner = results.requireView().findViewById(R.id.swipe_container);
        spinner.setRefreshing(true); // the pull gesture
        Message failed = new Message(); // as CGNClient reports a request that could not be made
        failed.getData().putString("RESPONSE", "Connection refused");
        // A reply carrying an "ERROR" entry and a "RESPONSE" text counts as failed.
        failed.getData().putInt("ERROR", 2);
        results.flightHandler.handleMessage(failed);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(spinner.isRefreshing());
    }

    @Test
    public void countryDialogFedByDestinationsNarrowsDestinationsAndSearch() {
        openSearch();
        click(R.id.button_select_country);
        AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> names = Arrays.asList(shadowOf(countries).getItems());
        // "All" comes first, ahead of the countries.
        assertEquals("All", names.get(0));
        shadowOf(countries).clickOnItem(names.indexOf("Spain"));
        idle();
        assertEquals("Country: Spain", view(R.id.button_select_country).getText().toString());

        click(R.id.button_select_destination);
        AlertDialog destinations = ShadowAlertDialog.getLatestAlertDialog();
        // With Spain chosen, only its destinations follow "All", so index 3 is Palma.
        assertEquals(Arrays.asList("All", "Barcelona", "Madrid", "Palma"), Arrays.asList(shadowOf(destinations).getItems()));
        shadowOf(destinations).clickOnItem(3);
        idle();
        assertEquals("Destination: Palma", view(R.id.button_select_destination).getText().toString());
        search();
        // The country and destination are sent as codes, ES and PLM, not as names.
        assertEquals(1, requests("countrycode=ES&destination=PLM").size());
    }

    @Test
    public void autoSuggestOffersEveryDestinationCodeAndCountry() {
        openSearch();
        ListAdapter suggestions = ((AutoCompleteTextView) view(R.id.search)).getAdapter();
        List<Object> offered = new ArrayList<>();
        for (int i = 0; i < suggestions.getCount(); i++) offered.add(suggestions.getItem(i));
        // Suggestions include destination names, their codes and country names.
        for (String s : new String[] {"Antalya", "Vienna", "ANT", "WIE", "Austria", "United Kingdom"}) {
            assertTrue(s + " in " + offered, offered.contains(s));
        }
    }

    @Test
    public void resultsPageThroughTheSearch() {
        openSearch();
        FlightFragmentTemplate results = search();
        assertEquals(20, results.getListAdapter().getCount());
        // Selecting the last row is what asks for the next page.
        results.getListView().setSelection(results.getListView().getCount() - 1);
        // all 54 flights of today, both directions, come in pages of 20
        assertTrue(Host.waitFor(() -> results.getListAdapter().getCount() == 54, 10));
        for (int page = 1; page <= 3; page++) {
            // Three pages of 20, 20 and 14 make 54, and each was requested exactly once.
            assertEquals(1, requests("?lang=2&flightsperpage=20&page=" + page + "&v=a3").size());
        }
    }
}
