/*
 * Runs a search passed in as a fragment argument and shows its paged results. onViewCreated reads
 * the Search stored under "search" and calls the inherited doSearch(), which shows the progress
 * dialog, resets to page 1 and then calls the override here. The override sends the stored search,
 * not the form fields, on a background thread, and the results go to flightHandler. Inherited
 * requestMoreFlights reaches the same override for later pages.
 */
package cgn.app.fragments;

import android.os.Bundle;
import android.view.View;

import cgn.app.model.Search;
import cgn.app.util.CGNClient;
import cgn.app.util.UserUtil;

public class FlightSearchResultFragment extends FlightSearchFragment {

    /**
     * Set before the first search; the override reads every query field from it.
     */
    Search search;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The template gives the results list its adapter, header and footer.
        super.onViewCreated(view, savedInstanceState);
        search = requireArguments().getParcelable("search");
        doSearch();
    }

    @Override
    public void doSearch(int page, int pagesize) {
        // Skips the request once the fragment is detached.
        if (getActivity() == null) {
            return;
        }
        if (!CGNClient.isConnected(this.getActivity())) {
            UserUtil.noNetworkNotify(getActivity());
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                client.doSearch(UserUtil.getLanguage(), Integer.toString(pagesize), Integer.toString(page),
                        search.getFlightnumber(), search.getCountrycode(), search.getDestination(),
                        search.getMode(), search.getDate(), search.getSearchdays(), flightHandler);
            }
        };

        new Thread(task).start();
    }
}
