/*
 * Shows one flight's details, taken from the fragment arguments, and lets the user open its
 * booking link, bookmark it or refresh it. onCreate binds the host activity as the bookmark store,
 * onCreateView inflates and binds the views and fills the ticker and picture, and onViewCreated
 * reads the "mode" and "flight" arguments, fills the fields through showDetailView and wires the
 * two buttons. A swipe to refresh starts a search on a background thread and passes it a
 * FlightHandler, which merges a changed result into the shared flight field, updates a stored
 * bookmark and redraws. Bookmark clicks go through handleBookmark, which toggles between bookmark
 * and unBookmark.
 */
package cgn.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cgn.app.R;
import cgn.app.TabActivity;
import cgn.app.model.Flight;
import cgn.app.model.Ticker;
import cgn.app.util.BookmarkListener;
import cgn.app.util.CGNClient;
import cgn.app.util.ConvertUtil;
import cgn.app.util.UserUtil;
import cgn.app.xml.FlightSearchParser;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class DetailsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener   {

	private TextView detailDeparture, detailFlightnumber, detailCarrier;
	private TextView detailGate, detailTerminal, detailCheckin, detailTo, detailPlaneType, detailStatus, detailExpected;
	private TextView detailExpectedLabel, detailDepartureLabel, detailGateLabel, detailTerminalLabel, detailCheckinLabel, detailLabelTo;
	private TableRow detailTerminalRow, detailGateRow, detailCheckinRow, detailExpectedRow;
	private Button detailBook, detailBookmark;
	private ImageView detailIcon;
	private Bitmap departureIconWhite, arrivalIconWhite;

	private TextView detailHeadline;
	private ImageView imageView;

    private TextView textTicker;

    /**
     * The flight being shown; set in onViewCreated, read by onRefresh and changed in place by
     * FlightHandler through update(f), so the redraw shows the merged values.
     */
    Flight flight;

	/**
	 * Instantiates a new DetailsFragment
	 */
	public DetailsFragment() {
		// required empty constructor
	}

	/**
	 * Used only from the worker thread that doUpdate starts.
	 */
	final CGNClient client = new CGNClient();
	private final String language = UserUtil.getLanguage();
    SwipeRefreshLayout swipeLayout;
	BookmarkListener bookmarkHelper;
    /**
     * Read from the arguments; 1 and 2 give a blue headline, any other value an orange one with
     * the expected label chosen by direction.
     */
    int mode;

    @Override
    public void onRefresh() {
        // flight is only set in onViewCreated, so a refresh before that starts no search.
        if (flight != null) { // sollte immer true sein
            doUpdate(flight, new FlightHandler());
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.flight_detail, container, false);
		initTemplate(view);
        return view;
	}

	/**
	 * Binds the views of the detail layout and sets up refreshing and the ticker.
	 */
	public void initTemplate(View view) {

		detailHeadline = view.findViewById(R.id.detail_headline);
		detailLabelTo = view.findViewById(R.id.detail_label_to);
		detailTo = view.findViewById(R.id.detail_to);
        detailCarrier = view.findViewById(R.id.detail_carrier);
		detailFlightnumber = view
				.findViewById(R.id.detail_flightnumber);
		detailPlaneType = view.findViewById(R.id.detail_plane_type);
		detailDeparture = view.findViewById(R.id.detail_departure);
		detailDepartureLabel = view.findViewById(R.id.detail_departure_label);
		detailGateLabel = view.findViewById(R.id.detail_gate_label);
		detailGate = view.findViewById(R.id.detail_gate);
        detailCheckinRow = view.findViewById(R.id.detail_checkin_row);
		detailGateRow = view.findViewById(R.id.detail_gate_row);
		detailCheckinLabel = view.findViewById(R.id.detail_checkin_label);
		detailCheckin = view.findViewById(R.id.detail_checkin);

		textTicker = view.findViewById(R.id.ticker_text);

		detailTerminalLabel = view.findViewById(R.id.detail_terminal_label);
		detailTerminal = view.findViewById(R.id.detail_terminal);
		imageView = view.findViewById(R.id.window);
		detailStatus = view.findViewById(R.id.detail_status);
		detailTerminalRow = view.findViewById(R.id.detail_terminal_row);
		detailExpectedLabel = view.findViewById(R.id.detail_expected_label);
		detailExpected = view.findViewById(R.id.detail_expected);
		detailExpectedRow = view.findViewById(R.id.detail_expected_row);
		detailIcon = view.findViewById(R.id.detail_icon);
        detailBook = view.findViewById(R.id.detail_book);
		detailBookmark = view.findViewById(R.id.detail_bookmark);

        // Both direction icons are decoded once per view; showDetailView picks one by isDeparture.
        Context ctx = this.requireActivity().getApplicationContext();
        Resources res = ctx.getResources();
        departureIconWhite = BitmapFactory.decodeResource(res, R.drawable.flightsdepblue);
        arrivalIconWhite = BitmapFactory.decodeResource(res, R.drawable.flightsarrblue);

        view.setBackgroundColor(Color.WHITE);

        swipeLayout = view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);


        // Leaves the layout's own image when the activity has no picture.
        setImage();

        swipeLayout.setColorSchemeResources(
                R.color.cgn_blue,
                R.color.cgn_green,
                R.color.cgn_orange,
                R.color.cgn_yellow);

        initTicker();
	}

	/**
	 * Fills the ticker from TabActivity and makes it visible; it returns early, leaving the view
	 * unchanged, when the view, ticker or news is missing or a colour can't be parsed.
	 */
	protected void initTicker() {

		Ticker ticker = TabActivity.getTicker();

		if(textTicker == null || ticker == null) return;

        String news = ticker.getNews();
        if(news == null) return;

        // The news text is treated as HTML.
        Spanned text = HtmlCompat.fromHtml(news, HtmlCompat.FROM_HTML_MODE_LEGACY);

		String color = ticker.getColor();
        // Missing text colour falls back to opaque white.
        if(color == null) color = "ffffff";

        String background = ticker.getBackground();
        // Prefixing "CC" adds an alpha byte, so a background of "003366" becomes "#CC003366", a
        // partly transparent fill; without one the fallback is a partly transparent black.
        if(background == null) background = "CC000000";
        else background = "CC"+background;

        int colorc = 0;
        int backgroundc = 0;

        try {
            colorc =  Color.parseColor("#" + color.toUpperCase());
            backgroundc =  Color.parseColor("#" + background.toUpperCase());
        }catch (IllegalArgumentException iae) {
            Log.d("CGN", "" +iae); //NON-NLS
            // Returning here skips every setter below, so nothing half-styled is shown.
            return;
        }

        String url = ticker.getUrl();

        textTicker.setSelected(true);
		textTicker.setText(text);
        textTicker.setTextColor(colorc);
        textTicker.setBackgroundColor(backgroundc);
        textTicker.setClickable(true);
        // The URL is read once here; without one a tap opens nothing.
        textTicker.setOnClickListener(view -> {
            if (url == null) return;
            Uri link = Uri.parse(url);
            Intent visitLink = new Intent(Intent.ACTION_VIEW, link);
            startActivity(visitLink);
        });

        textTicker.setVisibility(View.VISIBLE);
	}

	/**
	 * Looks up the picture of the day on the host TabActivity and sets it only when both the
	 * picture and the image view exist.
	 */
	public void setImage() {
        TabActivity ta = (TabActivity)getActivity();
        if(ta != null) {
            Bitmap pic = ta.getPicofdayD();
            if(pic != null) {
                if(imageView != null) {
                    imageView.setImageBitmap(pic);
                }
            }
        }
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // requireArguments throws when no arguments were set, and the code below dereferences the
        // flight, so callers must pass a "flight" parcelable.
        Bundle bundle = requireArguments();
        mode = bundle.getInt("mode");

        flight = bundle.getParcelable("flight");

        showDetailView(flight, mode);

		// Booking link

        if(flight.getBookinglink() != null
                && (flight.getBookinglink().toLowerCase().startsWith("http://")
                        || flight.getBookinglink().toLowerCase().startsWith("https://"))) {

            detailBook.setVisibility(View.VISIBLE);
            detailBook.setOnClickListener(v -> {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(flight.getBookinglink()));
                startActivity(i);
            });
        }else {
            detailBook.setVisibility(View.GONE);
        }

        // Handle bookmark

        if(bookmarkHelper.flightExists(flight)) {
            // The listener is fixed here, when the view is created; handleBookmark checks the
            // store again at click time.
            detailBookmark.setText(getString(R.string.unbookmark));
            detailBookmark.setOnClickListener(v -> handleBookmark(flight));
        }else{
            detailBookmark.setText(getString(R.string.bookmark));
            List<Flight> bookmarks = bookmarkHelper.getFlights();
            // With five or more stored bookmarks, a tap on a flight not yet bookmarked only shows
            // the limit message and stores nothing.
            if(bookmarks != null && bookmarks.size() >= 5) {
                detailBookmark.setOnClickListener(v -> {
                    String snackbarMsg = getString(R.string.alert_bookmark_limit_reached_title)
                            + "\n"
                            + getString(R.string.alert_bookmark_limit_reached_message);
                    Snackbar
                            .make(view, snackbarMsg, Snackbar.LENGTH_LONG)
                            .show();
                });

            }else {
                detailBookmark.setOnClickListener(v -> handleBookmark(flight));
            }
        }
    }

    /**
     * Writes every field and sets each optional row's visibility both ways, because FlightHandler
     * calls it again on the same views after a refresh.
     */
    public void showDetailView(Flight flight, int mode){

        detailIcon.setImageBitmap(flight.isDeparture() ? departureIconWhite : arrivalIconWhite);

        // Mode "A" means an arrival, so the place reads as origin and the time as arrival time;
        // any other mode reads as a departure.
        detailLabelTo.setText("A".equals(flight.getMode())
                ? getString(R.string.detail_label_from)
                : getString(R.string.detail_label_to));

        // Shows the full name with the code in brackets, e.g. "Name (ABC)".
        detailTo.setText(flight.getDestination_expanded() + " ("+ flight.getDestination() + ")");

        detailCarrier.setText(flight.getOperating_carrier_name());
        detailFlightnumber.setText(flight.getFlightnumber());
        detailPlaneType.setText(flight.getPlaneType());
        detailDepartureLabel.setText("A".equals(flight.getMode())
                ? getString(R.string.arrival)
                : getString(R.string.departure));
        detailDeparture.setText(flight.getDateFormatted());

        Resources res = getResources();
        // The expected label depends on mode first; only for modes other than 1 and 2 does the
        // flight's direction choose it.
        if(mode == 2) {
            detailHeadline.setTextColor(res.getColor(R.color.cgn_textblue, null));
            detailExpectedLabel.setText(getString(R.string.expected));
        }else if(mode == 1) {
            detailHeadline.setTextColor(res.getColor(R.color.cgn_textblue, null));
            detailExpectedLabel.setText(getString(R.string.depart_expected));
        }else {
            detailHeadline.setTextColor(res.getColor(R.color.cgn_textorange, null));

            if(flight.isDeparture()) detailExpectedLabel.setText(getString(R.string.depart_expected));
            else detailExpectedLabel.setText(getString(R.string.expected));
        }

        if (flight.isDeparture()) {
            // Departures hide the terminal row and take check-in and gate from the
            // terminal-specific getters.
            detailTerminalRow.setVisibility(View.GONE);

            detailCheckinLabel.setText(getString(R.string.checkin));
            detailCheckin.setText(flight.getTerminalCheckin());

            detailGateLabel.setText(getString(R.string.gate));
            detailGate.setText(flight.getTerminalGate());
        } else {

            // For arrivals, check-in and gate rows are hidden when empty and shown again when a
            // later refresh fills them.
            if(flight.getCheckin() != null && !"".equals(flight.getCheckin())) {
				detailCheckinRow.setVisibility(View.VISIBLE);
				detailCheckinLabel.setText(getString(R.string.checkin));
				detailCheckin.setText(flight.getCheckin());
			}else detailCheckinRow.setVisibility(View.GONE);


			if(flight.getGate() != null && !"".equals(flight.getGate())) {
				detailGateRow.setVisibility(View.VISIBLE);
				detailGateLabel.setText(getString(R.string.gate));
				detailGate.setText(flight.getGate());
			}else detailGateRow.setVisibility(View.GONE);

        }

        detailTerminalLabel.setText(getString(R.string.terminal));
        // The terminal text is set even when its row is hidden, so the row only needs showing
        // again to use it.
        detailTerminal.setText(flight.getTerminal());
        // A drawable from resources shares its state with other users of the same resource, so it
        // is mutated before its colour is set.
        GradientDrawable background = (GradientDrawable) ResourcesCompat.getDrawable(res, R.drawable.layout_bg, null);
        if (background != null) {
            background.mutate();
            // A flight colour is used only when it starts with "#"; otherwise the status badge is
            // green.
            if(flight.getColor() != null && flight.getColor().startsWith("#")) background.setColor(Color.parseColor(flight.getColor()));
            else background.setColor(res.getColor(R.color.cgn_green, null));
        }
        detailStatus.setBackground(background);

        // An empty or missing status hides the badge instead of showing an empty coloured box.
        if (flight.getStatus() == null || flight.getStatus().isEmpty()) {
            detailStatus.setVisibility(View.GONE);
        } else {
            detailStatus.setText(flight.getStatus());
            detailStatus.setVisibility(View.VISIBLE);
        }
        detailExpected.setText(flight.getExpected());
        // The expected text is set first and the row then hidden when it is null or empty.
        if(flight.getExpected() == null || "".equals(flight.getExpected())) {
            detailExpectedRow.setVisibility(View.GONE);
        }else{
            detailExpectedRow.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * onCreate runs before onCreateView and onViewCreated, so bookmarkHelper is set before any
	 * bookmark code uses it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        FragmentActivity activity = requireActivity();
		try {
			this.bookmarkHelper = (BookmarkListener) activity;
		} catch (ClassCastException e) {
			// The host activity must implement BookmarkListener; the cast failure is rethrown
			// naming the activity.
			throw new ClassCastException(activity
					+ " must implement BookmarkListener"); //NON-NLS
		}
	}

	/**
	 * If the bookmark button was clicked, we check if we already have a locally
	 * saved flight with the current data.
	 */
	public void handleBookmark(Flight flight) {

		// Asks the store instead of reading the button text, so the action matches what is
		// actually saved.
		if (!bookmarkHelper.flightExists(flight)) {
            bookmark(flight);
		} else {
			unBookmark(flight);
		}

	}

	/**
	 * Removes the flight, flips the label, then refreshes the bookmark list and notifies listeners
	 * so other screens see the removal.
	 */
	public void unBookmark(Flight flight) {
		bookmarkHelper.removeFlight(flight);
		detailBookmark.setText(getString(R.string.bookmark));
		bookmarkHelper.refreshBookmarks();
		bookmarkHelper.notifyListeners();
	}

	/**
	 * Mirror of unBookmark: label first, then insert, refresh and notify in the same order.
	 */
	public void bookmark(Flight flight) {
		
		detailBookmark.setText(getString(R.string.unbookmark));
		bookmarkHelper.insertFlight(flight);
	
		bookmarkHelper.refreshBookmarks();
		bookmarkHelper.notifyListeners();
	}

    /**
     * Created in onRefresh on the main thread, so the Handler's looper is the main one and
     * handleMessage may touch views.
     */
    public class FlightHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            String response = msg.getData().getString("RESPONSE"); //NON-NLS
            // getInt gives 0 when "ERROR" is absent, so a reply counts as successful when it has a
            // response and no error key.
            int errorKey = msg.getData().getInt("ERROR"); //NON-NLS

            // The refresh spinner stops whatever the outcome, including errors and unchanged data.
            swipeLayout.setRefreshing(false);

            if (response != null && errorKey == 0) {

                FlightSearchParser fsp = new FlightSearchParser();
                fsp.parse(response);

                List<Flight> flights = fsp.getFlightList();

                if(!flights.isEmpty()) {
                    // Only the first result is used, and only if its flight number and RFC date
                    // match the shown flight, so a different flight never overwrites it.
                    Flight f = flights.get(0);
                    if(f.getFlightnumber().equals(flight.getFlightnumber())
                        && f.getRfcdate().equals(flight.getRfcdate())) {

                        // A change counts when expected time, status, remark or check-in differs,
                        // checked in that order; a null new value never counts, e.g. expected
                        // "10:15" against stored "10:05" sets doShow.
                        boolean doShow = false;

                        if(f.getExpected() != null && !f.getExpected().equals(flight.getExpected())) doShow = true; // new ExpectedTime
                        else if(f.getStatus() != null && !f.getStatus().equals(flight.getStatus())) doShow = true; // new Status
                        else if(f.getRemark() != null && !f.getRemark().equals(flight.getRemark())) doShow = true; // new Remark
                        else if(f.getCheckin() != null && !f.getCheckin().equals(flight.getCheckin())) doShow = true; // new Checkin

                        if(doShow) {
                            flight.update(f);

                            // show this info in bookmark list as well if needed
                            if(bookmarkHelper.flightExists(f)) {
                                // The stored bookmark gets the fresh values too.
                                bookmarkHelper.updateFlight(f);
                            }

                            // A fragment the user has left has no views to redraw.
                            if (isAdded()) showDetailView(flight, mode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the search off the main thread and hands it the handler that receives the reply.
     */
    private void doUpdate(Flight flight, Handler handler) {

        // Mode "D", in any case, searches departures and every other mode arrivals; the RFC date
        // is turned into a YYYYMMDD date for the request.
        Runnable worker = () -> client.doSearch(language, "1", "1",
                flight.getFlightnumber(), flight.getDestination_countrycode(),
                flight.getDestination(), !"D".equalsIgnoreCase(flight.getMode()) ? "A" : "D",
                ConvertUtil.getYYYYMMDDFromRFCDate(flight.getRfcdate()), "1", handler);
        new Thread(worker).start();
    }

}
