package cgn.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A destination airport from the destination list. The id is the airport code the search sends;
 * arr and dep count the arrivals and departures, and country holds the country code.
 */
public class Destination implements Parcelable {

	public Destination() {
		super();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them.
	 */
	protected Destination(Parcel in) {
		id = in.readString();
		name = in.readString();
		arr = in.readInt();
		dep = in.readInt();
		country = in.readString();
	}

	private String id;
	private String name;
	private int arr;
	private int dep;
	private String country;

	// ///////////////////////////Getter and Setter/////////////////////
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setArr(int arr) {
		this.arr = arr;
	}

	public void setDep(int dep) {
		this.dep = dep;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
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
		dest.writeString(id);
		dest.writeString(name);
		dest.writeInt(arr);
		dest.writeInt(dep);
		dest.writeString(country);
	}

	public static final Parcelable.Creator<Destination> CREATOR = new Parcelable.Creator<Destination>() {
		public Destination createFromParcel(Parcel in) {
			return new Destination(in);
		}

		public Destination[] newArray(int size) {
			return new Destination[size];
		}
	};

}
