/*
 * Shows a list of flights from a server search, with bookmarked flights first, under a header
 * (picture, news ticker, segmented buttons, waiting-time web page) and above a load-more footer.
 * Subclasses supply requestMoreFlights. requestFlightSchedule runs the search on a new thread, and
 * FlightSearchHandler gets the reply on the fragment's thread, parses it, replaces or appends the
 * flight list depending on the page, and calls displayResults. displayResults calls
 * notifyObservers, which reaches EfficientAdapter through a weakly held observer so the rows
 * redraw. Bookmarks come from the activity as a BookmarkListener; updateBookmarkStatus starts one
 * search per bookmark, and each BookmarkHandler updates or removes its bookmark. onCreate must
 * cast the activity first, and initTemplate must run before onViewCreated, since only initTemplate
 * sets the header, footer and empty views that onViewCreated attaches.
 */
package cgn.app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cgn.app.R;
import cgn.app.TabActivity;
import cgn.app.model.Flight;
import cgn.app.model.Ticker;
import cgn.app.util.BookmarkListener;
import cgn.app.util.CGNClient;
import cgn.app.util.ConvertUtil;
import cgn.app.util.UserUtil;
import cgn.app.view.TabButton;
import cgn.app.xml.FlightSearchParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

public abstract class FlightFragmentTemplate extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Shared by the page search and the per-bookmark searches; each doSearch call gets the Handler
     * that will receive its reply.
     */
    final CGNClient client = new CGNClient();
    /**
     * Holds WeakReference entries to DataSetObserver, not the observers themselves; cleared
     * entries are pruned in notifyObservers.
     */
    private final ArrayList dataObservers = new ArrayList();
    private TextView status;
    /**
     * 1 departures, 2 arrivals, 3 search, as the button labels and setButtonIndex show, where the
     * pushed button index is always mode - 1.
     */
    private int mode = 1;
    //0-swipe needed, 1-shown, 2-back needed
    private int view = 0;
    /**
     * Read once when the fragment is built; doUpdate uses this field, while requestFlightSchedule
     * reads UserUtil.getLanguage() again on every call.
     */
    private String language = UserUtil.getLanguage();
    /**
     * Result count from the last parsed reply; zero makes the handler show the no-result text.
     */
    private int count;
    private String direction;
    private boolean nextpage;
    /**
     * FlightSearchHandler replaces the list only when this is 1 and appends in every other case;
     * onRefresh sets it to 0 before asking the subclass for flights.
     */
    private int page = 1;
    private ProgressBar progressSmall;
    private TextView empty;
    /**
     * Number of bookmark rows at the top of the list; rows below this index are bookmarks, the
     * rest index into flights shifted by this amount. refreshBookmarks and removeBookmark keep it
     * in step with bookmarks.
     */
    private int bookmarksSize = 0;
    /**
     * First visible index at the last load-more request; -1 lets the first time the bottom is
     * reached pass the scroll check.
     */
    private int priorFirst = -1;
    /**
     * Decoded once in initTemplate; the blue pair is used on the section header row, the plain
     * pair on rows that use the icon layout.
     */
    private Bitmap departureIcon, arrivalIcon, departureIconBlue, arrivalIconBlue;
    private Flight flight;
    /**
     * Raw lists of Flight; the adapter shows every bookmark before any flight.
     */
    private List bookmarks, flights;
    // Handle Message with the results
    final Handler flightHandler = new FlightSearchHandler();
    private ProgressDialog progressDialog;
    private ViewFlipper vf;
    private TextView textTicker;
    ImageView imageView;
    TabButton buttons;
    /**
     * Inflated in initTemplate and added to the ListView in onViewCreated; the header shifts every
     * ListView position by one.
     */
    private View headerView, footerView;
    private WebView myWebView;
    // Refresh
    private SwipeRefreshLayout swipeLayout;
    /**
     * Last first-visible index reported by the scroll listener, copied into priorFirst when more
     * flights are requested.
     */
    private int firstVisibleItem;
    /**
     * Registered with the activity's state in onViewCreated; each change redraws the header
     * picture and ticker.
     */
    public final PropertiesLoadObserver observer = new PropertiesLoadObserver();
    /**
     * The activity itself, cast in onCreate; gives the stored bookmarks and persists updates and
     * removals.
     */
    BookmarkListener bookmarkHelper;
    OnFlightSelectedListener mCallback; // Fragment selection.
    /**
     * Also the activity; receives the fragment class picked with the segmented buttons.
     */
    OnFlightButtonSelectedListener callback;

    /**
     * Keeps the default mode of 1.
     */
    public FlightFragmentTemplate() {
    }

    /**
     * type becomes mode, so it must be 1, 2 or 3 for the header buttons and row layouts to match.
     */
    public FlightFragmentTemplate(int type) {
        this.mode = type;
    }

    /**
     * Callers must keep their own strong reference to dso, or it may be collected and silently
     * dropped, which is why EfficientAdapter holds its observer in a field.
     */
    public void addObserver(DataSetObserver dso) {
        // Held weakly so that observers can be garbage collected
        WeakReference rdso = new WeakReference(dso);
        dataObservers.add(rdso);
    }

    /**
     * Walks from the end so that remove(i) does not shift an element that is still to be visited;
     * with three entries and the last one cleared, index 2 is removed and indices 1 and 0 are
     * still reached.
     */
    public void notifyObservers() {
        ArrayList dsos = dataObservers;
        for (int i = dsos.size() - 1; i >= 0; i--) {
            WeakReference r = (WeakReference) dsos.get(i);
            DataSetObserver dso = (DataSetObserver) r.get();
            if (dso != null) {
                dso.onChanged();
            } else {
                dsos.remove(i);
            }
        }
    }

    /**
     * Stores the given list itself, so later addFlights calls append into that same list.
     */
    public void setFlights(List flights) {
        this.flights = flights;
    }

    /**
     * The first call adopts the given list; later calls add into it, so pages accumulate in the
     * order their replies arrive.
     */
    public void addFlights(List flights) {
        if (this.flights == null) {
            this.flights = flights;
        } else {
            this.flights.addAll(flights);
        }
    }

    @Override
    public void onRefresh() {
        new Handler().postDelayed(() -> {
            setPage(0);
            requestMoreFlights();
            updateBookmarkStatus();
            initTicker();
        }, 2000);

    }

    /**
     * Must get the fragment's root view, which has to contain the swipe container, view flipper,
     * list and empty view; requireActivity throws if the fragment is not attached.
     */
    public void initTemplate(View v) {
        swipeLayout = v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        // Scheme colors for animation
        swipeLayout.setColorSchemeResources(
                R.color.cgn_blue,
                R.color.cgn_green,
                R.color.cgn_orange,
                R.color.cgn_yellow
        );
        vf = v.findViewById(R.id.viewflipper);
        ListView listView = v.findViewById(android.R.id.list);
        Resources r = requireActivity().getApplicationContext().getResources();
        departureIcon = BitmapFactory.decodeResource(r, R.drawable.flightsearchdep);
        arrivalIcon = BitmapFactory.decodeResource(r, R.drawable.flightsearcharr);
        //this is the other color
        departureIconBlue = BitmapFactory.decodeResource(r, R.drawable.flightsdepblue);
        arrivalIconBlue = BitmapFactory.decodeResource(r, R.drawable.flightsarrblue);
        // Related to OnClick, Load More and Header Text for Flightlist
        final LayoutInflater inflater = LayoutInflater.from(v.getContext());
        footerView = inflater.inflate(R.layout.footerview, listView, false);
        headerView = inflater.inflate(R.layout.headerview, listView, false);
        // get footerView View Elements
        progressSmall = footerView.findViewById(R.id.progress_small);
        status = footerView.findViewById(R.id.status);
        empty = v.findViewById(android.R.id.empty);
        // In search mode, outside a FlightSearchResultFragment, the ticker, picture and buttons
        // are taken from the root layout instead of the list header.
        if (getMode() == 3 && !(this instanceof FlightSearchResultFragment)) {
            textTicker = v.findViewById(R.id.ticker_text);
        } else {
            textTicker = headerView.findViewById(R.id.ticker_text);
        }
        if (getMode() == 3 && !(this instanceof FlightSearchResultFragment)) {
            imageView = v.findViewById(R.id.window);
        } else {
            imageView = headerView.findViewById(R.id.window);
        }
        if (getMode() == 3 && !(this instanceof FlightSearchResultFragment)) {
            buttons = v.findViewById(R.id.segmentedbutton);
        } else {
            buttons = headerView.findViewById(R.id.segmentedbutton);
        }
        // The result fragment hides the buttons but still fills them below, so the calls after
        // this never see a null.
        if (this instanceof FlightSearchResultFragment) {
            buttons.setVisibility(View.GONE);
        }
        buttons.clearButtons();
        buttons.addButtons(getString(R.string.departure), getString(R.string.arrival), getString(R.string.flightSearch));
        // mode 1 pushes index 0 (departure), 2 pushes index 1 (arrival), 3 pushes index 2
        // (search).
        buttons.setPushedButtonIndex(getMode() - 1);
        buttons.setOnClickListener(this::setButtonIndex);
        status.setVisibility(View.VISIBLE);
        //the waiting webview
        myWebView = headerView.findViewById(R.id.webview);
        // Disabling horizontal scrolling
        myWebView.setHorizontalScrollBarEnabled(false);
        // Disabling vertical scrolling
        myWebView.setVerticalScrollBarEnabled(false);
        // Fade the web view in once its page has loaded
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (myWebView.getVisibility() == View.GONE) {
                    myWebView.setVisibility(View.VISIBLE);
                    myWebView.setAlpha(0);
                    myWebView.animate()
                            .translationY(myWebView.getHeight()).alpha(1);
                }
            }
        });
        // Stays hidden until showWaitingtime loads a page and onPageFinished reveals it.
        myWebView.setVisibility(View.GONE);
        headerView.setVisibility(View.VISIBLE);
    }

    /**
     * Pushes the index only when it differs, then asks the activity to switch fragments; index 0
     * picks departures, 1 arrivals, and any other value the flight search.
     */
    public void setButtonIndex(int i) {
        if (buttons.getPushedButtonIndex() != i) {
            buttons.setPushedButtonIndex(i);
        }
        if (i == 0) {
            callback.onFlightButtonSelected(DepartureFragment.class, this);
        } else if (i == 1) {
            callback.onFlightButtonSelected(ArrivalFragment.class, this);
        } else {
            //flightsearch
            callback.onFlightButtonSelected(FlightSearchFragment.class, this);
        }
    }

    /**
     * The click opens the header URL only when it starts with http, case ignored; without a bitmap
     * from the activity the current picture stays as it is.
     */
    public void setImage() {
        TabActivity activity = (TabActivity) getActivity();
        if (activity != null && imageView != null) {
            String url = TabActivity.getHeaderImageUrl();
            if (url != null && url.toLowerCase().startsWith("http")) {
                imageView.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
            }
            Bitmap b = activity.getPicofdayD();
            if (b != null) {
                imageView.setImageBitmap(b);
                return;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ListView listView = getListView();
        listView.setEmptyView(empty);
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
        // The adapter registers its observer in the constructor and holds it, and notifyObservers
        // triggers its notifyDataSetChanged.
        ListAdapter adapter = new EfficientAdapter(getActivity());
        setListAdapter(adapter);
        TabActivity activity = (TabActivity) getActivity();
        // The observer is added only when the activity has a state object; without one the header
        // is drawn just once below.
        if (activity != null && activity.getState() != null) {
            activity.getState().addObserver(observer);
        }
        // Some initialization for the header part
        setImage();
        initTicker();
        // Events
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                FlightFragmentTemplate.this.firstVisibleItem = firstVisibleItem;
                // True when the last row, footer included, is on screen; for example
                // firstVisibleItem 10, visibleItemCount 8 and totalItemCount 18 give 18 == 18.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    //exclude problem with multiple list items
                    if (firstVisibleItem != priorFirst && firstVisibleItem != (priorFirst + 1)) {
                        onLastListItemDisplayed(totalItemCount, visibleItemCount);
                    }
                }
            }

            // Records the position and requests more only when the last reply said another page
            // exists.
            private void onLastListItemDisplayed(int totalItemCount, int visibleItemCount) {
                if (isNextpage()) {
                    priorFirst = firstVisibleItem;
                    requestMoreFlights();
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView v, int s) {
            }
        });
    }

    /**
     * Uses the static ticker from TabActivity and does nothing when the view, the ticker or its
     * news text is missing. Text defaults to white and the background to black with a CC alpha
     * prefix; a ticker background of six hex digits such as 003366 becomes #CC003366, about 80
     * percent opaque (204 of 255). A colour that parseColor rejects ends the method before any
     * change, so the ticker keeps its earlier state.
     */
    protected void initTicker() {
        Ticker ticker = TabActivity.getTicker();
        if (textTicker != null) {
            if (ticker != null) {
                String text = ticker.getNews();
                if (text != null) {
                    // Texts
                    Spanned result = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY);
                    //defaulting is important for visibility
                    String color = "ffffff";
                    String background = "CC000000";
                    if (ticker.getColor() != null) color = ticker.getColor();
                    if (ticker.getBackground() != null) background = "CC" + ticker.getBackground();
                    int itextcolor;
                    int ibackground;
                    try {
                        itextcolor = Color.parseColor("#" + color.toUpperCase());
                        ibackground = Color.parseColor("#" + background.toUpperCase());
                    } catch (IllegalArgumentException e) {
                        Log.d("CGN", "" + e);
                        return;
                    }
                    // Captured now for the click listener; with no URL a click does nothing.
                    String url = ticker.getUrl();
                    // A TextView with marquee ellipsizing scrolls only while selected.
                    textTicker.setSelected(true);
                    textTicker.setText(result);
                    textTicker.setTextColor(itextcolor);
                    textTicker.setBackgroundColor(ibackground);
                    // Make clickable and open the url on click, if there is one
                    textTicker.setClickable(true);
                    textTicker.setOnClickListener(view -> {
                        if (url == null) return;
                        Uri webpage = Uri.parse(url);
                        startActivity(new Intent(Intent.ACTION_VIEW, webpage));
                    });
                    textTicker.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Only the flight is used here; the other arguments are available to subclasses that override
     * this.
     */
    protected void updateDetail(ListView l, View v, int position, long id, Flight flight) {
        mCallback.onFlightSelected(flight, mode, this);
    }

    /**
     * Ends the swipe spinner; every reply path of both handlers reaches this.
     */
    public void stopProgress() {

        swipeLayout.setRefreshing(false);
    }

    /**
     * Counts flights and bookmarks only; the header and footer rows are not included.
     */
    public int getListItemCount() {
        return (flights == null ? 0 : flights.size()) + bookmarksSize;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Ignores clicks when nothing is loaded or past the footer row.
        if (((flights == null) && (bookmarksSize == 0)) || position > getListItemCount() + 1) {
            return;
        }
        //position starts with 1
        if (position == getListItemCount() + 1) {
            if (isNextpage()) {
                requestMoreFlights();
            }
            return;
        }
        //it is shifted against the list my one, because of the header
        position = position - 1;
        if (position >= bookmarksSize) { // Item is a flight
            flight = (Flight) flights.get(position - bookmarksSize);
        } else { // Item is a historical bookmark flight
            flight = (Flight) bookmarks.get(position);
        }
        updateDetail(l, v, position, id, flight);
    }

    /**
     * Called from onRefresh, when the list is scrolled to the bottom and when the footer is
     * clicked; the subclass decides which page and query to ask for.
     */
    public abstract void requestMoreFlights();


    public int getViewType() {
        return view;
    }

    public void setView(int view) {
        this.view = view;
    }

    public ViewFlipper getVf() {
        return vf;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isNextpage() {
        return nextpage;
    }

    public void setNextpage(boolean nextpage) {
        this.nextpage = nextpage;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public int getPage() {
        return page;
    }

    /**
     * Clears the no-result text so an old message vanishes when a new request starts; needs empty,
     * set in initTemplate.
     */
    public void setPage(int page) {
        empty.setText("");
        this.page = page;
    }

    /**
     * Used when the server reports no further page; also stops the spinner.
     */
    protected void hideMoreResultsButton() {
        footerView.setVisibility(View.GONE);
        stopProgress();
    }

    /**
     * Shows the footer with its status text and hides the small progress bar.
     */
    protected void showMoreResultsButton() {
        progressSmall.setVisibility(View.GONE);
        status.setVisibility(View.VISIBLE);
        footerView.setVisibility(View.VISIBLE);
    }

    /**
     * Posting puts the call on the view's message queue, so it can be called before the layout has
     * been laid out.
     */
    protected void showMoreResultsLoader() {
        status.setVisibility(View.GONE);
        footerView.setVisibility(View.VISIBLE);
        swipeLayout.post(() -> {
            swipeLayout.setRefreshing(true);
        });
    }

    /**
     * Fire off query to server asking for a new set of flights.
     */
    public void requestFlightSchedule(final int page, final int mode, final String query) {
        if (!CGNClient.isConnected(getActivity())) {
            UserUtil.noNetworkNotify(getActivity());
        }
        // Asynchronously fetch and handle information
        Runnable runnable = () -> {
            client.doSearch(UserUtil.getLanguage(), Integer.toString(mode), Integer.toString(page), null, null, null, query, null, null, flightHandler);
        };
        Thread thread = new Thread(runnable);
        // Start asynchronous fetching and processing
        thread.start();
    }

    /**
     * Only departures load the waiting-time page, and only while attached, since getString needs
     * the fragment's context.
     */
    public void showWaitingtime() {

        if (mode == 1 && isAdded()) {
            myWebView.loadUrl(getString(R.string.urlwaitingtime));
        }
    }

    /**
     * In search mode it flips forward from state 0; in any mode it flips back from state 2; both
     * end in state 1. It then tells the observers, so the adapter redraws, and stops the spinner.
     */
    public void displayResults() {
        dismissProgressDialog();
        ViewFlipper vf = getVf();
        if ((mode == 3) && (getViewType() == 0)) {
            setView(1);
            vf.setAnimation(AnimationUtils.loadAnimation(
                    vf.getContext(), android.R.anim.fade_in));
            vf.showNext();
        }
        if ((getViewType() == 2)) {
            setView(1);
            vf.setAnimation(AnimationUtils.loadAnimation(
                    vf.getContext(), android.R.anim.fade_in));
            vf.showPrevious();
        }
        notifyObservers();
        stopProgress();
    }

    /**
     * Slides back only outside search mode, from state 2 and while attached.
     */
    public void displayPreviousView() {
        if ((mode != 3) && (getViewType() == 2) && isAdded()) {
            ViewFlipper vf = getVf();
            vf.setAnimation(AnimationUtils.loadAnimation(
                    vf.getContext(), android.R.anim.slide_in_left));
            vf.showPrevious();
            setView(1);
        }
    }

    /**
     * Any earlier dialog is dismissed first so that only one is shown at a time.
     */
    public void showProgressDialog() {
        dismissProgressDialog();
        if (isAdded()) {
            progressDialog = ProgressDialog.show(getActivity(),
                    getString(R.string.loading_title),
                    getString(R.string.loading_text));
        }
    }

    /**
     * The field keeps the dismissed dialog, so later calls dismiss that same dialog again.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int type) {
        this.mode = type;
    }

    /**
     * Load the bookmarked flights from the bookmark helper, except in search mode
     */
    public void refreshBookmarks() {

        // In search mode the bookmark list and its size stay unchanged.
        if (mode == 3) return;

        // Keeps the activity's list itself; removeBookmark later removes from it in place.
        bookmarks = bookmarkHelper.getFlights();
        // A null list counts as zero bookmarks, so the adapter then shows flights only.
        bookmarksSize = bookmarks != null ? bookmarks.size() : 0;
        notifyObservers();
    }

    /**
     * A separate background search is started for each bookmark. Each reply is handled by its own
     * BookmarkHandler on the thread that created it.
     */
    public void updateBookmarkStatus() {
        if (bookmarks != null && !bookmarks.isEmpty()) {
            // Each handler gets false, so an expired bookmark is removed without flipping the view
            // back; the Handler is bound to the thread calling this method.
            for (Flight b : (List<Flight>) bookmarks) {
                BookmarkHandler handler = new BookmarkHandler(b, false);
                doUpdate(b, handler);
            }
        }
    }

    /**
     * Searches for the one flight: flight number, destination country code, destination,
     * direction, date as YYYYMMDD from the bookmark's RFC date, and the reply handler. Direction
     * is D when the bookmark's mode is D in any case, and A for anything else, null included.
     */
    private void doUpdate(final Flight b, final Handler handler) {
        // Asynchronously fetch and handle information
        Runnable runnable = () -> {
            client.doSearch(language, "1", "1",
                    b.getFlightnumber(), b.getDestination_countrycode(),
                    b.getDestination(), (!"D".equalsIgnoreCase(b.getMode()) ? "A" : "D"),
                    ConvertUtil.getYYYYMMDDFromRFCDate(b.getRfcdate()),
                    "1",
                    handler);
        };
        Thread thread = new Thread(runnable);
        // Start asynchronous fetching and processing
        thread.start();
    }

    /**
     * Removes every bookmark with the same flight number and RFC date, duplicates included; does
     * nothing when there are no bookmarks or b is null.
     */
    public void removeBookmark(Flight b) {
        // Search for matching bookmark and remove
        if (bookmarksSize != 0 && b != null) {
            bookmarks.removeIf((Predicate<Flight>) temp -> b.getFlightnumber().equals(temp.getFlightnumber()) && b.getRfcdate().equals(temp.getRfcdate()));
            // Update size
            bookmarksSize = bookmarks.size();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setListAdapter(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = requireActivity();
        try {
            callback = (OnFlightButtonSelectedListener) activity;
            mCallback = (OnFlightSelectedListener) activity;
            // To be uses for persisting bookmarks
            bookmarkHelper = (BookmarkListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity
                    + " must implement OnFlightSelectedListener");
        }
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Implemented by the activity to switch to the fragment class picked in the header buttons.
     */
    public interface OnFlightButtonSelectedListener {
        void onFlightButtonSelected(Class fragment, Fragment fragmentFrom);
    }

    /**
     * Redraws the header picture and ticker whenever the activity's state reports a change.
     */
    private class PropertiesLoadObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            setImage();
            initTicker();
        }
    }

    /**
     * Bundle.getInt returns 0 for a missing ERROR key, so a reply without that key counts as a
     * success when RESPONSE is present.
     */
    private class FlightSearchHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Replies that arrive after the fragment is detached are dropped, since the code below
            // needs its context and views.
            if (!isAdded()) {
                return;
            }
            String response = msg.getData().getString("RESPONSE");
            int failure = msg.getData().getInt("ERROR");
            // Any error code or missing body shows the "no result" text, ends the waiting and
            // leaves the existing list and footer untouched.
            if ((response != null) && (failure == 0)) {
                FlightSearchParser fsp = new FlightSearchParser();
                fsp.parse(response);
                //show the waitingtimes
                showWaitingtime();
                // Count, direction and next-page flag are stored before the list changes, so the
                // scroll listener and footer click see the new flag.
                setCount(fsp.getCount());
                setDirection(fsp.getDirection());
                setNextpage(fsp.isNextpage());
                if (fsp.isNextpage()) {
                    showMoreResultsButton();
                } else {
                    hideMoreResultsButton();
                }
                // Page 1 replaces the list; any other page, such as 2, appends to it.
                if (getPage() == 1) {
                    setFlights(fsp.getFlightList());
                } else {
                    addFlights(fsp.getFlightList());
                }
                // The text shows only through the ListView's empty view, which the ListView
                // displays when its adapter is empty.
                if (getCount() == 0) {
                    empty.setText(getString(R.string.no_result));
                }
                displayResults();
            } else {
                empty.setText(getString(R.string.no_result));
                dismissProgressDialog();
                stopProgress();
            }
        }

    }

    /**
     * Implemented by the activity to open a chosen flight; mode tells it which list the flight
     * came from.
     */
    public interface OnFlightSelectedListener {
        void onFlightSelected(Flight e, int mode, Fragment fragment);
    }

    /**
     * Reads the fragment's flights, bookmarks and bookmarksSize directly; adapter positions have
     * no header, so 0 to bookmarksSize - 1 are bookmarks and the rest are flights.
     */
    class EfficientAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        // Held here, since the fragment keeps its observers only weakly.
        private final DataSetObserver loadObserver = new LoadDataSetObserver();

        /**
         * Registers before anything else, so the first notifyObservers after a reply already
         * reaches this adapter.
         */
        public EfficientAdapter(Context context) {
            FlightFragmentTemplate.this.addObserver(loadObserver);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Same count as getListItemCount.
            return ((flights == null) ? 0 : flights.size()) + bookmarksSize;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not a Flight; onListItemClick reads the lists itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unnecessary calls
            // to findViewById() on each row.
            ViewHolder holder;
            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_icon_text, parent, false);
                // Creates a ViewHolder and store references to the two children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.flightnr = convertView.findViewById(R.id.flightnr);
                holder.time = convertView.findViewById(R.id.time);
                holder.destination = convertView.findViewById(R.id.destination);
                holder.status = convertView.findViewById(R.id.status);
                holder.bflightnr = convertView.findViewById(R.id.bflightnr);
                holder.btime = convertView.findViewById(R.id.btime);
                holder.bexpected = convertView.findViewById(R.id.bexpected);
                holder.expected = convertView.findViewById(R.id.expected);
                holder.bdestination = convertView.findViewById(R.id.bdestination);
                holder.bterminal = convertView.findViewById(R.id.bterminal);
                holder.terminal = convertView.findViewById(R.id.terminal);
                holder.bstatus = convertView.findViewById(R.id.bstatus);
                holder.flightlistLabel = convertView.findViewById(R.id.flightlist_label);
                holder.icon = convertView.findViewById(R.id.icon);
                holder.headericon = convertView.findViewById(R.id.icon_list);
                holder.destinationLabel = convertView.findViewById(R.id.destination_label);
                holder.headermyflights = convertView.findViewById(R.id.headermyflights);
                holder.header = convertView.findViewById(R.id.headerflights);
                holder.iconFlights = convertView.findViewById(R.id.iconFlights);
                holder.noIconFlights = convertView.findViewById(R.id.noIconFlights);
                holder.flighttime_label = convertView.findViewById(R.id.flighttime_label);
                holder.departureGate = convertView.findViewById(R.id.departure_gate);
                holder.departureTerminal = convertView.findViewById(R.id.departure_terminal);
                holder.terminalGate = convertView.findViewById(R.id.terminal_gate);
                holder.bdepartureGate = convertView.findViewById(R.id.bdeparture_gate);
                holder.bdepartureTerminal = convertView.findViewById(R.id.bdeparture_terminal);
                holder.bterminalGate = convertView.findViewById(R.id.bterminal_gate);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // With 2 bookmarks, position 1 is bookmarks[1] and position 2 is flights[0].
            Flight f = position >= bookmarksSize ? ((Flight) flights.get(position - bookmarksSize)) : ((Flight) bookmarks.get(position));
            // For example an expanded name and a code give "Name (CODE)".
            String destination = f.getDestination_expanded() + " (" + f.getDestination() + ")";
            String status = f.getStatus();
            Resources r = parent.getResources();
            // Uses the flight's colour only when it starts with #, otherwise the green resource.
            int color = f.getFontColor().startsWith("#") ? Color.parseColor(f.getFontColor()) : r.getColor(R.color.cgn_green, null);
            holder.expected.setText(f.getExpected());
            holder.bexpected.setText(f.getExpected());
            // Three row kinds: the first flight row carries the section header, row 0 with
            // bookmarks carries the my-flights header, and all others are plain; with no
            // bookmarks, position 0 takes this branch because it is checked first.
            if (position == bookmarksSize) {
                holder.header.setVisibility(View.VISIBLE);
                // Search mode, or no bookmarks, puts this header at the top of the list, so it
                // gets the border and no top padding.
                if (mode == 3 ||
                    (mode == 2 && bookmarksSize < 1)
                    || mode == 1 && bookmarksSize < 1) {
                    // Padding is read before setBackgroundResource because setting a background
                    // drawable can replace the view's padding with the drawable's.
                    int left = holder.header.getPaddingLeft();
                    int top = holder.header.getPaddingTop();
                    int right = holder.header.getPaddingRight();
                    int bottom = holder.header.getPaddingBottom();
                    holder.header.setBackgroundResource(R.drawable.border);
                    holder.header.setPadding(left, 0, right, bottom);
                }
                // The section header shows the blue icon for the first flight's direction.
                holder.headericon.setImageBitmap(f.isDeparture() ? departureIconBlue : arrivalIconBlue);
                holder.noIconFlights.setVisibility(View.VISIBLE);
                holder.headermyflights.setVisibility(View.GONE);
                holder.iconFlights.setVisibility(View.GONE);
                holder.time.setText(f.getTimeFormatted());
                holder.flightnr.setText(f.getFlightnumber());
                holder.destination.setText(destination);
                holder.setWithVisibility(holder.status, status);
                if (f.isDeparture()) {
                    holder.setBDepartureTerminal(f.getTerminalCheckin(), f.getTerminalGate());
                    holder.setDepartureTerminal(f.getTerminalCheckin(), f.getTerminalGate());
                } else {
                    holder.setTerminal(f.getTerminal());
                    holder.setBTerminal(f.getTerminal());
                }
                holder.status.setTextColor(color);
                if (mode == 1) {
                    holder.destinationLabel.setText(getString(R.string.to));
                    holder.flightlistLabel.setTextColor(r.getColor(R.color.cgn_blue, null));
                    holder.flightlistLabel.setText(getString(R.string.departure));
                } else if (mode == 2) {
                    holder.destinationLabel.setText(getString(R.string.from));
                    holder.flightlistLabel.setTextColor(r.getColor(R.color.cgn_green, null));
                    holder.flightlistLabel.setText(getString(R.string.arrival));
                } else {
                    holder.destinationLabel.setText(getString(R.string.from_to));
                    holder.flightlistLabel.setTextColor(r.getColor(R.color.cgn_orange, null));
                    holder.flightlistLabel.setText(getString(R.string.searchresults));
                    holder.noIconFlights.setVisibility(View.GONE);
                    holder.iconFlights.setVisibility(View.VISIBLE);
                    holder.icon.setImageBitmap(f.isDeparture() ? departureIcon : arrivalIcon);
                    holder.btime.setText(f.getDateFormatted());
                    holder.bflightnr.setText(f.getFlightnumber());
                    holder.bdestination.setText(destination);
                    holder.setWithVisibility(holder.bstatus, status);
                    holder.bstatus.setTextColor(color);
                    holder.flighttime_label.setText("");
                }
            } else if (position == 0 && bookmarksSize > 0) {
                // The first bookmark gets the my-flights header and the icon layout, showing its
                // date instead of its time.
                holder.headermyflights.setVisibility(View.VISIBLE);
                int left = holder.headermyflights.getPaddingLeft();
                int right = holder.headermyflights.getPaddingRight();
                int bottom = holder.headermyflights.getPaddingBottom();
                holder.headermyflights.setBackgroundResource(R.drawable.border);
                holder.headermyflights.setPadding(left, 0, right, bottom);
                holder.iconFlights.setVisibility(View.VISIBLE);
                holder.icon.setImageBitmap(f.isDeparture() ? departureIcon : arrivalIcon);
                holder.header.setVisibility(View.GONE);
                holder.noIconFlights.setVisibility(View.GONE);
                holder.btime.setText(f.getDateFormatted());
                holder.bflightnr.setText(f.getFlightnumber());
                holder.bdestination.setText(destination);
                holder.setWithVisibility(holder.bstatus, status);
                holder.bstatus.setTextColor(color);
                if (f.isDeparture()) {
                    holder.setBDepartureTerminal(f.getTerminalCheckin(), f.getTerminalGate());
                } else {
                    holder.setBTerminal(f.getTerminal());
                }
            } else {
                if (position >= bookmarksSize) {
                    // Both headers are hidden explicitly because convertView may be a recycled
                    // header row.
                    holder.header.setVisibility(View.GONE);
                    holder.headermyflights.setVisibility(View.GONE);
                    // Departure and arrival lists show the time in the plain layout; search mode
                    // uses the icon layout with the date.
                    if (mode == 1 || mode == 2) {
                        holder.noIconFlights.setVisibility(View.VISIBLE);
                        holder.iconFlights.setVisibility(View.GONE);
                        holder.time.setText(f.getTimeFormatted());
                        holder.flightnr.setText(f.getFlightnumber());
                        holder.destination.setText(destination);
                        holder.setWithVisibility(holder.status, status);
                        holder.status.setTextColor(color);
                        if (f.isDeparture()) {
                            holder.setDepartureTerminal(f.getTerminalCheckin(), f.getTerminalGate());
                        } else {
                            holder.setTerminal(f.getTerminal());
                        }
                    } else {
                        holder.noIconFlights.setVisibility(View.GONE);
                        holder.iconFlights.setVisibility(View.VISIBLE);
                        holder.icon.setImageBitmap(f.isDeparture() ? departureIcon : arrivalIcon);
                        holder.btime.setText(f.getDateFormatted());
                        holder.bflightnr.setText(f.getFlightnumber());
                        holder.bdestination.setText(destination);
                        holder.setWithVisibility(holder.bstatus, status);
                        holder.bstatus.setTextColor(color);
                        if (f.isDeparture()) {
                            holder.setBDepartureTerminal(f.getTerminalCheckin(), f.getTerminalGate());
                        } else {
                            holder.setBTerminal(f.getTerminal());
                        }
                    }
                } else {
                    // Bookmarks after the first always use the icon layout.
                    holder.header.setVisibility(View.GONE);
                    holder.headermyflights.setVisibility(View.GONE);
                    holder.noIconFlights.setVisibility(View.GONE);
                    holder.iconFlights.setVisibility(View.VISIBLE);
                    holder.icon.setImageBitmap(f.isDeparture() ? departureIcon : arrivalIcon);
                    holder.btime.setText(f.getDateFormatted());
                    holder.bflightnr.setText(f.getFlightnumber());
                    holder.bdestination.setText(destination);
                    holder.setWithVisibility(holder.bstatus, status);
                    holder.bstatus.setTextColor(color);
                    holder.status.setTextColor(color);
                    if (f.isDeparture()) {
                        holder.setBDepartureTerminal(f.getTerminalCheckin(), f.getTerminalGate());
                    } else {
                        holder.setBTerminal(f.getTerminal());
                    }
                }
            }
            return convertView;
        }

        /**
         * Two parallel sets of views: the plain names fill the noIconFlights layout and the
         * b-prefixed names the iconFlights layout; getView shows one set and hides the other.
         */
        class ViewHolder {
            TextView status;
            TextView destination;
            TextView time;
            TextView flightnr;
            TextView bstatus;
            TextView bdestination;
            TextView btime;
            TextView bflightnr;
            TextView bexpected;
            TextView expected;
            TextView bterminal;
            TextView terminal;
            ImageView icon;
            ImageView headericon;
            RelativeLayout header;
            TextView flightlistLabel;
            TextView destinationLabel;
            RelativeLayout headermyflights;
            RelativeLayout iconFlights;
            RelativeLayout noIconFlights;
            TextView flighttime_label;

            TextView departureGate;
            TextView departureTerminal;
            View terminalGate;

            TextView bdepartureGate;
            TextView bdepartureTerminal;
            View bterminalGate;

            /**
             * Departures show a check-in and gate pair instead of the single terminal.
             */
            public void setDepartureTerminal(String checkin, String gate) {
                terminal.setVisibility(View.GONE);
                terminalGate.setVisibility(View.VISIBLE);
                departureGate.setText(gate);
                departureTerminal.setText(checkin);
            }

            /**
             * Arrivals show a single terminal and hide the check-in and gate pair.
             */
            public void setTerminal(String terminal) {
                this.terminal.setVisibility(View.VISIBLE);
                terminalGate.setVisibility(View.GONE);
                this.terminal.setText(terminal);
            }

            /**
             * Same as setDepartureTerminal for the icon layout.
             */
            public void setBDepartureTerminal(String checkin, String gate) {
                bterminal.setVisibility(View.GONE);
                bterminalGate.setVisibility(View.VISIBLE);
                bdepartureGate.setText(gate);
                bdepartureTerminal.setText(checkin);
            }

            /**
             * Same as setTerminal for the icon layout.
             */
            public void setBTerminal(String terminal) {
                bterminal.setVisibility(View.VISIBLE);
                bterminalGate.setVisibility(View.GONE);
                bterminal.setText(terminal);
            }

            /**
             * Hides the view for null or empty text but still sets the text, so a recycled row
             * never keeps an old value.
             */
            public void setWithVisibility(TextView view, final String text) {
                if (
                        text != null && !text.isEmpty()
                ) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
                view.setText(text);
            }
        }

        /**
         * Forwards the fragment's notifications to the BaseAdapter calls that make the ListView
         * redraw.
         */
        private class LoadDataSetObserver extends DataSetObserver {

            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * One handler per bookmark, holding the bookmark object from the bookmarks list, so an update
     * changes the row shown.
     */
    public class BookmarkHandler extends Handler {
        Flight b;
        boolean fromBookmarkRefresh;

        /**
         * true makes a removal also flip the view back to the list.
         */
        public BookmarkHandler(Flight b, boolean isFromBookmarkRefresh) {
            this.b = b;
            fromBookmarkRefresh = isFromBookmarkRefresh;
        }

        @Override
        public void handleMessage(Message msg) {
            String response = msg.getData().getString("RESPONSE");
            int failure = msg.getData().getInt("ERROR");
            // Only successful replies are processed while attached; stopProgress at the end runs
            // in all cases.
            if ((response != null) && (failure == 0) && isAdded()) {
                FlightSearchParser fsp = new FlightSearchParser();
                fsp.parse(response);
                List fl = fsp.getFlightList();
                // Skipped once no bookmarks remain, for example after an earlier reply removed the
                // last one.
                if (bookmarksSize > 0) {
                    // Only the first flight in the reply is compared.
                    Flight temp = (!fl.isEmpty() ? (Flight) fl.get(0) : null);
                    if (temp == null || temp.getFlightnumber() == null || temp.getRfcdate() == null) {
                        // No server match, let is be stale for now unless date is expired, then cleanup
                        Date d = ConvertUtil.getFromRFCDate(b.getRfcdate());
                        // One day is 86,400,000 ms; a bookmark dated yesterday at 10:00 expires
                        // today at 10:00. An unreadable date is removed at once.
                        if ((d == null) || d.getTime() + 1000 * 60 * 60 * 24 < System.currentTimeMillis()) {
                            // Flight is older than a day and the server has no match, so remove it
                            if (bookmarkHelper != null) {
                                // Removed from the stored bookmarks through the activity, then
                                // from the list shown.
                                bookmarkHelper.removeFlight(b);
                            }
                            removeBookmark(b);
                            if (fromBookmarkRefresh) {
                                displayPreviousView();
                            }
                            notifyObservers();
                        }
                    } else if (((temp.getFlightnumber()).equals(b.getFlightnumber())) && (temp.getRfcdate().equals(b.getRfcdate()))
                            && ((temp.getExpected() != null &&
                            !temp.getExpected().equals(b.getExpected())) ||
                            (temp.getStatus() != null &&
                                    !temp.getStatus().equals(b.getStatus())) ||
                            (temp.getRemark() != null &&
                                    !temp.getRemark().equals(b.getRemark())) ||
                            (temp.getCheckin() != null &&
                                    !temp.getCheckin().equals(b.getCheckin())))
                            ) {
                        // Changes the bookmark object in place, so the row shows the new values
                        // after notifyObservers.
                        b.update(temp);
                        if (bookmarkHelper != null) {
                            bookmarkHelper.updateFlight(b);
                        }
                        notifyObservers();
                    }
                }
            }
            // Ends the swipe spinner on every reply, whether or not anything changed.
            stopProgress();
        }
    }
}
