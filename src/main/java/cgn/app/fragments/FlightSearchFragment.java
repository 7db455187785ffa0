/*
 * Builds the flight search form and turns it into a Search that it hands to the host activity.
 * Countries and destinations are fetched on a background thread with the DESTINATIONS request and
 * come back through DestinationHandler. They are cached for thirty minutes, saved across
 * recreation, and feed both the autocomplete box and the picker dialogs. The dialogs are
 * MyAlertDialogFragment instances that write the chosen indices and date back into this fragment
 * through the target-fragment link. The tab bar switches between destination search and
 * flight-number search, and the arrival/departure spinner sets the search mode.
 */
package cgn.app.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cgn.app.R;
import cgn.app.model.Country;
import cgn.app.model.Destination;
import cgn.app.model.Search;
import cgn.app.util.CGNClient;
import cgn.app.util.ConvertUtil;
import cgn.app.util.UserUtil;
import cgn.app.view.TabButton;
import cgn.app.xml.DestinationParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class FlightSearchFragment extends FlightFragmentTemplate implements AdapterView.OnItemSelectedListener {

	/**
	 * Host activity, cast in onCreate; doSearch passes each built Search to it.
	 */
	OnSearchListener mSearchCallback;
	/**
	 * 0 = destination search, 1 = flight-number search; set by the tab bar and read by
	 * toggleSearchForm and doSearch.
	 */
	private int state;
	/**
	 * Spinner position: 1 sets mode A, 2 sets mode D, and any other position leaves the mode
	 * unset.
	 */
	private int arrDep;
	/**
	 * Full destination list; index 0 is the "all" entry that DestinationHandler adds before
	 * parsing.
	 */
	private ArrayList<Destination> destinationList;
	/**
	 * Destinations for the chosen country; the destination dialog's item indices refer to this
	 * list.
	 */
	private ArrayList<Destination> destinationSubList;

	private ArrayList<Country> countryList;
	private Button selectCountry;
	private Button selectDestination;
	private Button selectDate;
	private AutoCompleteTextView search;
	private EditText searchByFlightNumber;
	private View seperator1;
	private View seperator2;
	/**
	 * Time in ms of the last successful load; lists older than 30 minutes are fetched again, and 0
	 * forces a reload.
	 */
	private long age;
	/**
	 * Dialog id to open once a pending destinations load replies; 0 means none.
	 */
	private int displayDialog = 0;
	/**
	 * Chosen search date; while null, no date is sent with the search.
	 */
	private Calendar searchDateC;
	DialogFragment newFragment;

	@Override
	public View onCreateView(

	LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View content = inflater.inflate(R.layout.flight_search, container, false);

		// Restoring the cached lists before updateDestinations lets a recent load skip the network
		// call.
		if (savedInstanceState != null) {
			destinationList = savedInstanceState.getParcelableArrayList("dlist");
			countryList = savedInstanceState.getParcelableArrayList("cmap");
			age = savedInstanceState.getLong("age");
		}

		TabButton segmented = content.findViewById(R.id.segmented);
		segmented.clearButtons();
		segmented.addButtons(getString(R.string.search_by_destination), getString(R.string.search_by_number));
		selectCountry = content.findViewById(R.id.button_select_country);
		selectDestination = content.findViewById(R.id.button_select_destination);
		selectDate = content.findViewById(R.id.button_select_date);
		search = content.findViewById(R.id.search);
		searchByFlightNumber = content.findViewById(R.id.search_by_flightnumber);
		Spinner spinnerArrDep = content.findViewById(R.id.spinner_arr_dep);
		Button doSearch = content.findViewById(R.id.button_do_search);
		seperator1 = content.findViewById(R.id.seperator1);
		seperator2 = content.findViewById(R.id.seperator2);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(requireActivity(), R.array.arr_dep, R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerArrDep.setAdapter(adapter);
		spinnerArrDep.setOnItemSelectedListener(this);

		updateDestinations();
		setMode(3);
		// dialog ids: 1 = country, 2 = destination, 3 = date
		updateDisplay(3);
		updateDisplay(1);
		updateDisplay(2);
		initTemplate(content);

		// Index 0 matches the default state 0, so the form starts in destination mode.
		segmented.setPushedButtonIndex(0);
		segmented.setOnClickListener(new TabButton.OnClickListenerTabButton() {

			@Override
			public void onClick(int buttonPosition) {
				if (buttonPosition == 0) {
					state = 0;
					toggleSearchForm();
				} else {
					state = 1;
					toggleSearchForm();
				}
			}
		});

		selectCountry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no countries loaded yet, the dialog id is parked in displayDialog and the
				// handler opens it after the load.
				if (countryList == null || countryList.isEmpty()) {
					displayDialog = 1;
					updateDestinations();
				} else {
					showDialog(1);
				}
			}
		});
		selectDestination.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (destinationList == null || destinationList.isEmpty()) {
					displayDialog = 2;
					updateDestinations();
				} else {
					showDialog(2);
				}

			}
		});
		selectDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Seeds the date with today so the picker does not open on the zeroed searchDate
				// array.
				if (searchDateC == null) {
					searchDateC = Calendar.getInstance();
					setDate(searchDate, searchDateC);
				}
				showDialog(3);
			}
		});
		doSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearch();
			}
		});
		return content;
	}

	public void toggleSearchForm() {
		if (state == 0) {
			search.setVisibility(View.VISIBLE);
			searchByFlightNumber.setVisibility(View.GONE);
			selectCountry.setVisibility(View.VISIBLE);
			selectDestination.setVisibility(View.VISIBLE);
			seperator1.setVisibility(View.VISIBLE);
			seperator2.setVisibility(View.VISIBLE);
		} else {
			search.setVisibility(View.GONE);
			searchByFlightNumber.setVisibility(View.VISIBLE);
			selectCountry.setVisibility(View.GONE);
			selectDestination.setVisibility(View.GONE);
			seperator1.setVisibility(View.GONE);
			seperator2.setVisibility(View.GONE);
		}
	}

	public void updateDestinations() {
		// Cache check: both lists present and loaded within 1000 * 60 * 30 = 1,800,000 ms.
		if (destinationList != null && countryList != null && (System.currentTimeMillis() - age) <= (1000 * 60 * 30)) {
			// Taking the cached branch clears any parked dialog id.
			displayDialog = 0;
			addAutoSuggest();
		} else {

			// The request runs off the main thread; its reply comes back through
			// destinationHandler.
			Runnable task = new Runnable() {
				public void run() {
					client.requestResponse(UserUtil.getLanguage(), "DESTINATIONS", destinationHandler);
				}
			};

			new Thread(task).start();
		}
	}

	public String getSelectedDestinationId() {
		Destination dest = getSelectedDestination();
		// The "all" entry has an empty id, so it maps to null, meaning no destination filter.
		if (dest != null && !"".equals(dest.getId())) {
			return dest.getId();
		}
		return null;
	}

	public Destination getSelectedDestination() {
		// -1 is set after a country change and means no destination chosen.
		if (selectedDestination == -1) {
			return null;
		}
		// Prefers the filtered list the dialog indices were built from and falls back to the full
		// list before any filtering; an index past both ends gives null.
		if (destinationSubList != null && destinationSubList.size() > selectedDestination) {
			return destinationSubList.get(selectedDestination);
		} else if (destinationList != null && destinationList.size() > selectedDestination) {
			return destinationList.get(selectedDestination);
		}

		return null;
	}

	public ArrayList<Destination> getDestinationSubList() {
		Country country = findCountry(selectedCountry);
		if (country == null) {
			// With no country (or the list not loaded), the sublist is the full list itself, not a
			// copy.
			destinationSubList = destinationList;
		} else {
			destinationSubList = ConvertUtil.getDestinationByCountry(destinationList, country);
		}
		return destinationSubList;
	}

	public String getSelectedCountry() {
		Country country = findCountry(selectedCountry);
		// The "all" country has an empty code, which becomes null, meaning no country filter.
		if (country != null && !"".equals(country.getCountryCode())) {
			return country.getCountryCode();
		}
		return null;
	}

	public String getFlightNumber() {
		return searchByFlightNumber.getText().toString();
	}

	public void doSearch() {
		// Only the result screen shows a progress dialog; the form just hands the search on.
		if (this instanceof FlightSearchResultFragment) {
			showProgressDialog();
		}
		// A new search restarts at page 1 with 20 flights per page.
		setPage(1);
		doSearch(getPage(), 20);
	}

	public void doSearch(int page, int pagesize) {
		// The network check only notifies; the search is still built and passed on.
		if (!CGNClient.isConnected(this.getActivity())) {
			UserUtil.noNetworkNotify(getActivity());
		}
		Search search = new Search();
		switch (arrDep) {
		case 1:
			search.setMode("A");
			break;
		case 2:
			search.setMode("D");
			break;
		default:
			break;
		}
		// Destination mode sends the country code and destination id; flight-number mode sends
		// only the typed number.
		if (state == 0) {
			search.setCountrycode(getSelectedCountry());
			search.setDestination(getSelectedDestinationId());
		} else {
			search.setFlightnumber(getFlightNumber());
		}
		// Free text of two or more characters overrides any destination picked above.
		if (state == 0 && this.search.getText() != null && this.search.getText().length() > 1) {
			search.setDestination(this.search.getText().toString());
		}
		if (searchDateC != null) {
			// Four-digit year, then two-digit month and day with no separators; %tm prints 1-12,
			// so Calendar's 0-based month needs no shift, and Locale.ROOT keeps the result
			// independent of the device locale.
			String formatedDate = String.format(Locale.ROOT, "%1$tY%1$tm%1$td", searchDateC);
			search.setDate(formatedDate);
		}

		mSearchCallback.onSearch(search, FlightSearchFragment.this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentActivity activity = requireActivity();
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mSearchCallback = (OnSearchListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity + " must implement OnSearchListener");
		}
	}

	public Country findCountry(int code) {
		// Turns -1, an index past the end, or a list not yet loaded into null.
		if (code >= 0 && countryList != null && countryList.size() > code) {
			return countryList.get(code);
		}
		return null;
	}

	public Country getCountryAll() {
		// The empty code makes getSelectedCountry return null, so choosing "all" sends no country
		// filter.
		Country country = new Country();
		country.setCountryCode("");
		country.setName(getString(R.string.all));

		return country;
	}

	public Destination getDestinationAll() {
		// The empty id makes getSelectedDestinationId return null, so choosing "all" sends no
		// destination filter.
		Destination dest = new Destination();
		dest.setArr(0);
		dest.setCountry("");
		dest.setName(getString(R.string.all));
		dest.setDep(0);
		dest.setId("");

		return dest;
	}

	// Suggestions are made of destination names, destination ids and country names.
	private void addAutoSuggest() {
		if (destinationList != null && countryList != null) {
			// Three segments (destination names, destination ids, country names), each skipping
			// its index-0 "all" entry, hence -3. For example, 4 destinations and 3 countries give
			// 4 + 4 + 3 - 3 = 8 slots.
			int size = destinationList.size() + destinationList.size() + countryList.size() - 3;
			String[] content = new String[size];

			int offsetStart = destinationList.size();
			int offsetEnd = 0;

			// With 4 destinations, i = 1..3 puts the names of destinations 1..3 into
			// content[0..2].
			for (int i = 1; i < offsetStart; i++) {
				content[i - 1] = destinationList.get(i).getName();
			}

			// With 4 destinations, offsetEnd = 5 and offsetStart = 8, so i = 5..7 writes the ids
			// of destinations 1..3 into content[3..5].
			offsetEnd = offsetStart + 1;
			offsetStart = offsetStart + destinationList.size();

			for (int i = offsetEnd; i < offsetStart; i++) {
				// The shift of 2 covers the skipped name slot and the slot at offsetEnd. The
				// source index i - offsetEnd + 1 starts at 1, past the "all" entry.
				content[i - 2] = destinationList.get(i - offsetEnd + 1).getId();
			}

			// With 3 countries, offsetEnd = 9 and offsetStart = 11, so i = 9..10 with a shift of 3
			// writes country names 1..2 into content[6..7], filling all 8 slots.
			offsetEnd = offsetStart + 1;
			offsetStart = offsetStart + countryList.size();

			for (int i = offsetEnd; i < offsetStart; i++) {
				content[i - 3] = countryList.get(i - offsetEnd + 1).getName();
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireActivity(), android.R.layout.simple_dropdown_item_1line, content);
			search.setAdapter(adapter);
			// Suggestions appear after one typed character.
			search.setThreshold(1);
		}
	}

	/**
	 * Built in a field initializer, so the no-argument Handler binds to the looper of the thread
	 * constructing the fragment and runs handleMessage there.
	 */
	private class DestinationHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// A reply for a fragment the user has left is dropped, as it needs the activity.
			if (!isAdded()) {
				return;
			}
			// On a null response or a nonzero ERROR, the previous lists and age stay as they were.
			String response = msg.getData().getString("RESPONSE");
			int error = msg.getData().getInt("ERROR");
			if (response != null && error == 0) {
				DestinationParser parser = new DestinationParser();
				// The "all" entries are added before parse, ahead of the parsed entries, which is
				// what the -3 in addAutoSuggest and the default selections of 0 rely on.
				parser.getCountryList().add(getCountryAll());
				parser.getDestinationList().add(getDestinationAll());
				parser.parse(response);
				destinationList = parser.getDestinationList();
				countryList = parser.getCountryList();
				// Restarts the 30-minute freshness window.
				age = System.currentTimeMillis();
				addAutoSuggest();
			}
			// A parked dialog opens whether or not the load succeeded.
			if (displayDialog > 0) {
				showDialog(displayDialog);
			}
			displayDialog = 0;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
		// Position 0 leaves the mode unset in doSearch.
		arrDep = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys match the ones read back in onCreateView.
		outState.putParcelableArrayList("dlist", destinationList);
		outState.putParcelableArrayList("cmap", countryList);
		outState.putLong("age", age);
		super.onSaveInstanceState(outState);
	}

	public interface OnSearchListener {
		public void onSearch(Search search, Fragment caller);
	}

	/**
	 * Id 1 sets the country label, 2 the destination label, and 3 the date label.
	 */
	private void updateDisplay(int id) {
		switch (id) {
		case 1:
			StringBuilder temp = new StringBuilder(getString(R.string.select_country));
			temp.append(": ");
			Country country = findCountry(selectedCountry);
			if (country == null) {
				temp.append(getString(R.string.all));
			} else {
				temp.append(country.getName());
			}
			selectCountry.setText(temp.toString());
			break;
		case 2:
			temp = new StringBuilder(getString(R.string.select_destination));
			temp.append(": ");
			Destination destination = getSelectedDestination();
			if (destination == null) {
				temp.append(getString(R.string.all));
			} else {
				temp.append(destination.getName());
			}
			selectDestination.setText(temp.toString());
			break;
		case 3:
			if (searchDateC != null) {
				// Uses the device's short date format.
				java.text.DateFormat df = DateFormat.getDateFormat(requireActivity().getApplicationContext());
				selectDate.setText(getString(R.string.select_date_formatted) + " " + df.format(searchDateC.getTime()));
			} else {
				selectDate.setText(getString(R.string.select_date));
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Picker date as [day, month (0-based), year]; all zero until the date button seeds it or a
	 * date is picked.
	 */
	private final int[] searchDate = new int[3];

	public void setDate(int[] dest, Calendar calendar) {
		dest[2] = calendar.get(Calendar.YEAR);
		dest[1] = calendar.get(Calendar.MONTH);
		dest[0] = calendar.get(Calendar.DAY_OF_MONTH);
	}

	public void getDate(int[] source, Calendar calendar) {
		// Calendar.set(year, month, day) leaves the time of day unchanged.
		calendar.set(source[2], source[1], source[0]);
	}

	/**
	 * Dialog opened by showDialog; it reads and writes the target FlightSearchFragment's fields
	 * directly.
	 */
	public static class MyAlertDialogFragment extends DialogFragment {
		private FlightSearchFragment callback;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// This makes sure that the target fragment is a FlightSearchFragment.
			// If not, it throws an exception
			try {
				callback = (FlightSearchFragment) getTargetFragment();
			} catch (ClassCastException e) {
				throw new ClassCastException("Calling Fragment must implement FlightSearchFragment");
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The id comes from the arguments set in newInstance.
			int id = requireArguments().getInt("id");
			FragmentActivity activity = requireActivity();
			switch (id) {
			case 1: {
				String title = getString(R.string.select_country);
				String[] selections = ConvertUtil.getCountriesAsStringArray(callback.countryList, true);
				return new AlertDialog.Builder(activity).setTitle(title)
						.setSingleChoiceItems(selections, callback.selectedCountry, (dialog, item) -> {
							// A new country invalidates the destination index, which pointed into
							// the old filtered list, so it becomes -1.
							if (callback.selectedCountry != item) {
								callback.selectedDestination = -1;
							}
							callback.selectedCountry = item;
							dialog.dismiss();
							requireActivity().removeDialog(1);
							// Both labels refresh, since the destination label now reads "all"
							// after a reset.
							callback.updateDisplay(1);
							callback.updateDisplay(2);
						}).create();
			}

			case 2: {
				String title = getString(R.string.select_destination);
				// Rebuilt for the current country so the item indices match what
				// getSelectedDestination reads.
				callback.destinationSubList = callback.getDestinationSubList();
				String[] selections = ConvertUtil.getDestinationsAsStringArray(callback.destinationSubList);
				return new AlertDialog.Builder(activity).setTitle(title)
						.setSingleChoiceItems(selections, callback.selectedDestination, (dialog, item) -> {
							callback.selectedDestination = item;
							dialog.dismiss();
							requireActivity().removeDialog(2);
							callback.updateDisplay(2);
						}).create();
			}

			case 3:
				// Opens on searchDate, which the date button's click handler seeds with today on
				// first use.
				return new DatePickerDialog(activity, callback.searchDateListener, callback.searchDate[2], callback.searchDate[1],
						callback.searchDate[0]);
			default:
				break;
			}
			// Ids other than 1 to 3 fail here.
			throw new IllegalArgumentException("Invalid dialog id: " + id);
		}
	}

	/**
	 * Index 0 selects the "all" entry once the lists load.
	 */
	private int selectedCountry = 0;
	private int selectedDestination = 0;
	private final Handler destinationHandler = new DestinationHandler();
	private final DatePickerDialog.OnDateSetListener searchDateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Stores the picked date, then copies it into searchDateC so doSearch sends it.
			searchDate[2] = year;
			searchDate[1] = monthOfYear;
			searchDate[0] = dayOfMonth;
			if (searchDateC == null) {
				searchDateC = Calendar.getInstance();
			}
			getDate(searchDate, searchDateC);
			updateDisplay(3);
		}
	};

	@Override
	public void requestMoreFlights() {
		// Advances one page with the same page size of 20; doSearch(page, size) builds the query,
		// and the result fragment overrides it.
		setPage(getPage() + 1);
		showMoreResultsLoader();

		doSearch(getPage(), 20);
	}

	@Override
	public void onResume() {
		super.onResume();
		final String newLanguage = UserUtil.getLanguage();
		// On a language change, age = 0 makes the cache look stale, so the lists are fetched again
		// in the new language.
		if (!newLanguage.equals(getLanguage())) {
			setLanguage(newLanguage);
			age = 0;
			updateDestinations();
		}
	}
	void showDialog(int id) {
		// Each call builds a new dialog fragment, tagged "dialog" on the parent fragment manager.
		newFragment = newInstance(id);
		newFragment.show(getParentFragmentManager(), "dialog");
	}
	
	 public MyAlertDialogFragment newInstance(int id) {
        MyAlertDialogFragment f = new MyAlertDialogFragment();

        // Supply the dialog id as an argument.
        Bundle args = new Bundle();
        args.putInt("id", id);
        f.setArguments(args);
        // The target link is how MyAlertDialogFragment finds this fragment in its onCreate.
        f.setTargetFragment(this, 0);
        return f;
	 }
}
