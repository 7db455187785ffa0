package cgn.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A terminal or car park from the properties; lat and lng are kept as the strings the server
 * sends.
 */
public class Location implements Parcelable {

	public Location() {
		super();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them.
	 */
	protected Location(Parcel in) {
		title = in.readString();
		lat = in.readString();
		lng = in.readString();
		type = in.readInt();
	}

	private String title;
	private String lat;
	private String lng;

	// 1 terminal, 2 car park, 0 not set
	private int type;

	// ///////////////////////////Getter and Setter/////////////////////
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public void setType(int type) {
		this.type = type;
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
		dest.writeString(title);
		dest.writeString(lat);
		dest.writeString(lng);
		dest.writeInt(type);
	}

	public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
		public Location createFromParcel(Parcel in) {
			return new Location(in);
		}

		public Location[] newArray(int size) {
			return new Location[size];
		}
	};

}
