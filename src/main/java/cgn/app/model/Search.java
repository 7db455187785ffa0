package cgn.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parameters of a flight search. A null value is left out of the request; mode is "A", "D" or
 * null for both directions, and date is yyyyMMdd.
 */
public class Search implements Parcelable {

	public Search() {
		super();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them.
	 */
	protected Search(Parcel in) {
		flightnumber = in.readString();
		countrycode = in.readString();
		destination = in.readString();
		mode = in.readString();
		date = in.readString();
		searchdays = in.readString();
	}

	private String flightnumber;
	private String countrycode;
	private String destination;
	private String mode;
	private String date;
	private String searchdays;

	// ///////////////////////////Getter and Setter/////////////////////
	public String getFlightnumber() {
		return flightnumber;
	}

	public void setFlightnumber(String flightnumber) {
		this.flightnumber = flightnumber;
	}

	public String getCountrycode() {
		return countrycode;
	}

	public void setCountrycode(String countrycode) {
		this.countrycode = countrycode;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getSearchdays() {
		return searchdays;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order must match the Parcel constructor exactly.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(flightnumber);
		dest.writeString(countrycode);
		dest.writeString(destination);
		dest.writeString(mode);
		dest.writeString(date);
		dest.writeString(searchdays);
	}

	public static final Parcelable.Creator<Search> CREATOR = new Parcelable.Creator<Search>() {
		public Search createFromParcel(Parcel in) {
			return new Search(in);
		}

		public Search[] newArray(int size) {
			return new Search[size];
		}
	};

}
