/*
 * Paged flight list for departures, or for arrivals when built with mode 2. onCreateView loads
 * page 1 with 20 flights. requestMoreFlights moves to the next page each time, and the update menu
 * item restarts paging from the first page. Paging and flight requests are inherited from
 * FlightFragmentTemplate. Bookmarks are refreshed on every resume.
 */
package cgn.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cgn.app.R;

public class DepartureFragment extends FlightFragmentTemplate {
    public DepartureFragment() {
        // Mode 1 gives departures; any mode except 2 makes query return "D".
        super(1);
    }

    /**
     * ArrivalFragment passes 2, which makes the same list ask for arrivals ("A").
     */
    DepartureFragment(int type) {
        super(type);
    }

    private String query() {
        // Only mode 2 selects arrivals ("A"); every other value selects departures ("D").
        return getMode() == 2 ? "A" : "D";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // This fragment inflates its own flight_list layout and returns it, not the view from the
        // superclass.
        View rootView = inflater.inflate(R.layout.flight_list, container, false);

        initTemplate(rootView);
        // The action bar gets the update item that onOptionsItemSelected handles.
        setHasOptionsMenu(true);

        // The loader is shown before the first request, just as requestMoreFlights does for later
        // pages.
        showMoreResultsLoader();

        // Pages start at 1 on first load, 20 departures ("D") or arrivals ("A") per request.
        setPage(1);
        requestFlightSchedule(getPage(), 20, query());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so bookmark changes made on other screens show up here.
        refreshBookmarks();
    }

    @Override
    public void requestMoreFlights() {
        // The page is raised before the request; for example, page 3 asks for page 4, which holds
        // 20 more flights.
        setPage(getPage() + 1);
        showMoreResultsLoader();
        requestFlightSchedule(getPage(), 20, query());
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.flightlist, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(item.getItemId() == R.id.update) {
            if (getViewType() != 2) {
                // Page 0 here becomes 1 inside requestMoreFlights, so an update reloads from the
                // first page. This reload is skipped when the view type is 2, but bookmark status
                // is updated either way.
                setPage(0);
                requestMoreFlights();
            }
            updateBookmarkStatus();
            return true;
        }

        // Items other than update fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
