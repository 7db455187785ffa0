/*
 * Shows the flight tab and keeps its content in step with the selected tab: each index choice is
 * passed to a host-activity callback that swaps in the departure, arrival or search fragment. The
 * last index is remembered so onResume reapplies it, starting with departures.
 */
package cgn.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cgn.app.R;

/**
 * This Fragment is used for displaying the flight tab with arrivals,
 * departures and search.
 */
public class FlightFragment extends Fragment  {
	FlightFragmentTemplate.OnFlightButtonSelectedListener mCallback;
	private int lastIndex=0;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.flights, container, false);
	}

	/**
	 * Index 0 picks departures, 1 arrivals and any other value search; mCallback must be set,
	 * which onCreate does.
	 */
	public void setButtonIndex(int index) {
		//sync tab bar and layout fragment
		if (index == 0) 
			mCallback.onFlightButtonSelected(DepartureFragment.class,this);
		else if (index == 1)
			mCallback.onFlightButtonSelected(ArrivalFragment.class,this);
		else mCallback.onFlightButtonSelected(FlightSearchFragment.class,this);
		lastIndex=index;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setButtonIndex(lastIndex);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        FragmentActivity activity = requireActivity();
		try {
			// The host activity must implement OnFlightButtonSelectedListener, else creation fails
			// with a named ClassCastException.
			this.mCallback = (FlightFragmentTemplate.OnFlightButtonSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity
					+ " must implement OnFlightButtonSelectedListener"); //NON-NLS
		}
	}

}
