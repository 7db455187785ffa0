package cgn.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Main contact of the airport, filled by PropertiesParser from the "contact" element.
 */
public class Contact implements Parcelable {

	public Contact() {
		super();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them.
	 */
	protected Contact(Parcel in) {
		name = in.readString();
		email = in.readString();
		tel = in.readString();
		fax = in.readString();
	}

	private String name;
	private String email;
	private String tel;
	private String fax;

	// ///////////////////////////Getter and Setter/////////////////////
	public void setName(String name) {
		this.name = name;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public void setFax(String fax) {
		this.fax = fax;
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
		dest.writeString(name);
		dest.writeString(email);
		dest.writeString(tel);
		dest.writeString(fax);
	}

	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		public Contact createFromParcel(Parcel in) {
			return new Contact(in);
		}

		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};

}
