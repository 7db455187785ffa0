/*
 * Holds one flight-board entry and lets it cross Android component boundaries as a Parcelable.
 * Flights sort latest date first, and equality and hashing look only at the date. The displayed
 * date and time come from the rfcdate string through DateTool, not from the date field. update
 * copies another flight's data into this one but keeps this id. writeToParcel and the Parcel
 * constructor must read and write the fields in the same order.
 */
package cgn.app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import cgn.app.xml.DateTool;

import java.util.Date;

public class Flight implements Comparable<Flight>, Parcelable {
	
	public Flight() {
		super();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, because a Parcel has no field
	 * names. Inserting, removing or reordering a field on one side alone shifts every later value
	 * into the wrong field. A stored long of -1 decodes back to a null date.
	 */
	protected Flight(Parcel in) {
		id = in.readInt();
		departure = in.readByte() != 0;
		long tmpDate = in.readLong();
		date = tmpDate != -1 ? new Date(tmpDate) : null;
		flightnumber = in.readString();
		planeType = in.readString();
		destination = in.readString();
		destination_expanded = in.readString();
		status = in.readString();
		mode = in.readString();
		destination_countrycode = in.readString();
		rfcdate = in.readString();
		expected = in.readString();
		operating_carrier = in.readString();
		operating_carrier_name = in.readString();
		terminal = in.readString();
		remark = in.readString();
		checkin = in.readString();
		boarding = in.readString();
		bookinglink = in.readString();
		gate = in.readString();
		color = in.readString();
		fontColor = in.readString();
		terminalCheckin = in.readString();
		terminalCheckinShort = in.readString();
		terminalGate = in.readString();
		terminalGateShort = in.readString();
	}

	/**
	 * Parsed flight time, used for ordering, equals and hashCode. It is separate from rfcdate,
	 * which only the formatting getters read.
	 */
	private Date date;
	private String rfcdate = "";

	
	/**
	 * Unlike most string fields, flightnumber, status, destination, destination_expanded,
	 * destination_countrycode, planeType and mode start as null until set.
	 */
	private String flightnumber;
	private String expected = "";


	private String operating_carrier = "";
	private String operating_carrier_name = "";

	private String terminal = "";
	private String remark = "";
	private String checkin = "";
	private String boarding = "";
	private String bookinglink = "";
	private String gate = "";
	private String color = "";
	private String fontColor = "";

	private String terminalCheckin = "";
	private String terminalCheckinShort = "";

	private String terminalGate = "";
	private String terminalGateShort = "";
	
	
	private String status;
	private String destination;
	private String destination_expanded;
	private String destination_countrycode;
	private String planeType;
	
	private int id;

	private String mode;

	private boolean departure;
	


	public String getTerminalCheckin() {
		return terminalCheckin;
	}

	public void setTerminalCheckin(String terminalCheckin) {
		this.terminalCheckin = terminalCheckin;
	}

	public String getTerminalCheckinShort() {
		return terminalCheckinShort;
	}

	public void setTerminalCheckinShort(String terminalCheckinShort) {
		this.terminalCheckinShort = terminalCheckinShort;
	}

	public String getTerminalGate() {
		return terminalGate;
	}

	public void setTerminalGate(String terminalGate) {
		this.terminalGate = terminalGate;
	}

	public String getTerminalGateShort() {
		return terminalGateShort;
	}

	public void setTerminalGateShort(String terminalGateShort) {
		this.terminalGateShort = terminalGateShort;
	}

	/**
	 * @return the color
	 */
	public String getColor() {
		return color;
	}

	/**
	 * @param color
	 *            the color to set
	 */
	public void setColor(String color) {
		this.color = color;
	}

	/**
	 * @return the fontColor
	 */
	public String getFontColor() {
		return fontColor;
	}

	/**
	 * @param fontColor
	 *            the fontColor to set
	 */
	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	/**
	 * @return the gate
	 */
	public String getGate() {
		return gate;
	}

	/**
	 * @param gate
	 *            the gate to set
	 */
	public void setGate(String gate) {
		this.gate = gate;
	}

	/**
	 * Parses rfcdate, not the date field, and reformats it with airportFormat. If parsing fails,
	 * including the default empty rfcdate of a new Flight, it logs the error and returns "NA["
	 * plus today's date in the same format.
	 */
	public String getDateFormatted() {
		try {
			Date d = DateTool.rfcFormat.parse(rfcdate);
			return DateTool.airportFormat.format(d);
		} catch (Exception e) {
			Log.e("CGN", "getDateFormatted", e);
		}
		return ("NA[" + DateTool.airportFormat.format(new Date()) + "]");
	}

	/**
	 * Works like getDateFormatted but uses timeFormat, so a bad rfcdate yields "NA[" plus the
	 * current time.
	 */
	public String getTimeFormatted() {
		try {
			Date d = DateTool.rfcFormat.parse(rfcdate);
			return DateTool.timeFormat.format(d);
		} catch (Exception e) {
			Log.e("CGN", "getTimeFormatted", e);
		}
		return ("NA[" + DateTool.timeFormat.format(new Date()) + "]");
	}

	public String getStatus() {
		return status;
	}
	
	public String getDestination() {
		return destination;
	}

	/**
	 * Copies every field except id from the given flight, so a list entry keeps its identity while
	 * its data is refreshed. The Date and String objects are shared by reference, not cloned.
	 */
	public void update(Flight flight) {
		this.departure = flight.departure;
		this.date = flight.date;
		this.flightnumber = flight.flightnumber;
		this.planeType = flight.planeType;
		this.destination = flight.destination;
		this.destination_expanded = flight.destination_expanded;
		this.status = flight.status;
		this.mode = flight.mode;
		this.destination_countrycode = flight.destination_countrycode;
		this.rfcdate = flight.rfcdate;
		this.expected = flight.expected;
		this.operating_carrier = flight.operating_carrier;
		this.operating_carrier_name = flight.operating_carrier_name;
		this.terminal = flight.terminal;
		this.remark = flight.remark;
		this.checkin = flight.checkin;
		this.boarding = flight.boarding;
		this.bookinglink = flight.bookinglink;
		this.gate = flight.gate;
		this.color = flight.color;
		this.fontColor = flight.fontColor;
		this.terminalCheckin = flight.terminalCheckin;
		this.terminalCheckinShort = flight.terminalCheckinShort;
		this.terminalGate = flight.terminalGate;
		this.terminalGateShort = flight.terminalGateShort;
	}
	


	/**
	 * Compares in reverse, with the argument's date against this one, so sorting puts later
	 * flights first. For example, this at 10:00 and another at 12:00 gives a positive result, and
	 * this flight sorts after the 12:00 one. A null argument sorts before this flight.
	 */
	@Override
	public int compareTo(Flight another) {
		if (another == null)
			return 1;
		return another.date.compareTo(this.date);
	}
	
	

	/**
	 * Uses only the date, to match equals: 31 for a null date, otherwise 31 plus the date's hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((date == null) ? 0 : date.hashCode());
		return result;
	}

	/**
	 * Two flights are equal when their dates are equal or both null, whatever their flight
	 * numbers. In a HashSet or when looking a flight up, two flights at the same minute therefore
	 * count as one.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Flight other = (Flight) obj;
		if (date == null) {
			return (other.date == null);
		} else if (!date.equals(other.date))
			return false;
		return true;
	}

	// ///////////////////////////Getter and Setter/////////////////////
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getFlightnumber() {
		return flightnumber;
	}

	public void setFlightnumber(String flightnumber) {
		this.flightnumber = flightnumber;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDestination_expanded() {
		return destination_expanded;
	}

	public void setDestination_expanded(String destination_expanded) {
		this.destination_expanded = destination_expanded;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getMode() {
		return mode;
	}

	/**
	 * Sets departure as a side effect: "D" in either case gives true, and any other value gives
	 * false. A null mode throws NullPointerException from the equalsIgnoreCase call.
	 */
	public void setMode(String mode) {
		this.mode = mode;
		setDeparture(mode.equalsIgnoreCase("D"));
	}
	
	public boolean isDeparture() {
		return departure;
	}

	public void setDeparture(boolean departure) {
		this.departure = departure;
	}

    public String getRfcdate() {
		return rfcdate;
	}

	public void setRfcdate(String rfcdate) {
		this.rfcdate = rfcdate;
	}

	public String getExpected() {
		return expected;
	}

	public void setExpected(String expected) {
		this.expected = expected;
	}

	public String getOperating_carrier() {
		return operating_carrier;
	}

	public void setOperating_carrier(String operating_carrier) {
		this.operating_carrier = operating_carrier;
	}

	public String getOperating_carrier_name() {
		return operating_carrier_name;
	}

	public void setOperating_carrier_name(String operating_carrier_name) {
		this.operating_carrier_name = operating_carrier_name;
	}

	public String getTerminal() {
		return terminal;
	}

	public void setTerminal(String terminal) {
		this.terminal = terminal;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getCheckin() {
		return checkin;
	}

	public void setCheckin(String checkin) {
		this.checkin = checkin;
	}

	public String getBoarding() {
		return boarding;
	}

	public void setBoarding(String boarding) {
		this.boarding = boarding;
	}

	public String getBookinglink() {
		return bookinglink;
	}

	public void setBookinglink(String bookinglink) {
		this.bookinglink = bookinglink;
	}

	public String getDestination_countrycode() {
		return destination_countrycode;
	}

	public void setDestination_countrycode(String destination_countrycode) {
		this.destination_countrycode = destination_countrycode;
	}

	@Override
	public String toString() {
		return "Flight [date=" + date + "]";
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @param planeType the planeType to set
	 */
	public void setPlaneType(String planeType) {
		this.planeType = planeType;
	}

	/**
	 * @return the planeType
	 */
	public String getPlaneType() {
		return planeType;
	}

	
	/**
	 * Returns 0 because no field holds a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the boolean as one byte and the date as epoch milliseconds, with -1 standing for
	 * null. The write order here defines the wire layout that the Parcel constructor reads back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeByte((byte) (departure ? 1 : 0));
		dest.writeLong(date != null ? date.getTime() : -1L);
		dest.writeString(flightnumber);
		dest.writeString(planeType);
		dest.writeString(destination);
		dest.writeString(destination_expanded);
		dest.writeString(status);
		dest.writeString(mode);
		dest.writeString(destination_countrycode);
		dest.writeString(rfcdate);
		dest.writeString(expected);
		dest.writeString(operating_carrier);
		dest.writeString(operating_carrier_name);
		dest.writeString(terminal);
		dest.writeString(remark);
		dest.writeString(checkin);
		dest.writeString(boarding);
		dest.writeString(bookinglink);
		dest.writeString(gate);
		dest.writeString(color);
		dest.writeString(fontColor);
		dest.writeString(terminalCheckin);
		dest.writeString(terminalCheckinShort);
		dest.writeString(terminalGate);
		dest.writeString(terminalGateShort);
	}

	/**
	 * Android finds this public static CREATOR field by name when it rebuilds a Flight from a
	 * Parcel. newArray only allocates the typed array that the framework needs.
	 */
	public static final Parcelable.Creator<Flight> CREATOR = new Parcelable.Creator<Flight>() {
		public Flight createFromParcel(Parcel in) {
			return new Flight(in);
		}

		public Flight[] newArray(int size) {
			return new Flight[size];
		}
	};

}
