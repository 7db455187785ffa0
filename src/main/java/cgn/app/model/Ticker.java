package cgn.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * News line shown above the flight lists. Colours are hex strings without '#' (RRGGBB); a null
 * colour or background makes the views use their defaults.
 */
public class Ticker implements Parcelable {

	public Ticker() {
		super();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them.
	 */
	protected Ticker(Parcel in) {
		news = in.readString();
		color = in.readString();
		background = in.readString();
		url = in.readString();
	}

	// HTML text of the news line
	private String news;
	private String color;
	private String background;
	// opened when the ticker is tapped
	private String url;

	// ///////////////////////////Getter and Setter/////////////////////
	public String getNews() {
		return news;
	}

	public void setNews(String news) {
		this.news = news;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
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
		dest.writeString(news);
		dest.writeString(color);
		dest.writeString(background);
		dest.writeString(url);
	}

	public static final Parcelable.Creator<Ticker> CREATOR = new Parcelable.Creator<Ticker>() {
		public Ticker createFromParcel(Parcel in) {
			return new Ticker(in);
		}

		public Ticker[] newArray(int size) {
			return new Ticker[size];
		}
	};

}
