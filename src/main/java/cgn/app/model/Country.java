package cgn.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A country from the destination list; an empty country code stands for "all countries".
 */
public class Country implements Parcelable {

	public Country() {
		super();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them.
	 */
	protected Country(Parcel in) {
		countryCode = in.readString();
		name = in.readString();
	}

	private String countryCode;
	private String name;

	// ///////////////////////////Getter and Setter/////////////////////
	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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
		dest.writeString(countryCode);
		dest.writeString(name);
	}

	public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {
		public Country createFromParcel(Parcel in) {
			return new Country(in);
		}

		public Country[] newArray(int size) {
			return new Country[size];
		}
	};

}
