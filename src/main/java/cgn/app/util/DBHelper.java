/*
 * Stores Flight records in a local SQLite table named FLIGHTS and reads them back. A nested
 * SQLiteOpenHelper subclass creates the table, or brings an older table up to date, the first time
 * the database is opened. Every public method first calls establishDb, which opens the writable
 * database only when none is held, so cleanup can close it and any later call reopens it. Rows are
 * written with the column names in COLS_FLIGHTS and read back by the same positions. Null Flight
 * fields are saved as empty text or zero, so what comes back is not always what went in.
 */
package cgn.app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cgn.app.model.Flight;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DBHelper {

	/**
	 * Used as the message text of each logged SQL error; the log tag itself is the literal "CGN".
	 */
	private static final String CLASSNAME = DBHelper.class.getSimpleName();

	/**
	 * The positions in this array are part of the contract: insertFlight and updateFlight pick
	 * keys by index, and getFlights passes the array as its projection, then reads cursor column i
	 * as COLS_FLIGHTS[i]. A new column must be appended here and also added to the CREATE
	 * statements, the ALTER list and all three of those methods.
	 */
	private static final String[] COLS_FLIGHTS = {
        "ID", "DEPARTURE", "FLIGHTDATE", "FLIGHTNUMBER", "PLANETYPE", "DESTINATION", "DESTINATION_EXPANDED",
		"FLIGHTSTATUS", "FLIGHTMODE", "DESTINATION_COUNTRYCODE",
		"RFCDATE", "EXPECTED", "OPERATING_CARRIER", "OPERATING_CARRIER_NAME",
		"TERMINAL", "REMARK", "CHECKIN", "BOARDING", "BOOKINGLINK",
        "GATE", "COLOR", "FONTCOLOR", "TERMINALCHECKIN", "TERMINALCHECKINSHORT",
        "TERMINALGATE", "TERMINALGATESHORT"
	};

	/**
	 * Null until establishDb opens it, and null again after cleanup.
	 */
	private SQLiteDatabase db;
	private final DBOpenHelper dbOpenHelper;

	private static class DBOpenHelper extends SQLiteOpenHelper {

		/**
		 * Raising this number makes SQLiteOpenHelper call onUpgrade when it opens a database that
		 * was created under a lower number.
		 */
		private static final int VERSION = 5;

		private final Context context;

		public DBOpenHelper(Context context) {
			// Database name "cgn", with the default cursor factory (null).
			super(context, "cgn", null, VERSION);
			this.context = context;
		}


		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL(
                        "CREATE TABLE IF NOT EXISTS `FLIGHTS`(" +
                        "`ID` integer PRIMARY KEY AUTOINCREMENT," +
                        "`DEPARTURE` integer not null," +
                        "`FLIGHTDATE` DATETIME NOT NULL," +
                        "`FLIGHTNUMBER` text NOT NULL," +
                        "`PLANETYPE` text NOT NULL," +
                        "`DESTINATION` text NOT NULL," +
                        "`DESTINATION_EXPANDED` text NOT NULL," +
                        "`FLIGHTSTATUS` text NOT NULL," +
                        "`FLIGHTMODE` text NOT NULL," +
                        "`DESTINATION_COUNTRYCODE` text NOT NULL," +
                        "`RFCDATE` text NOT NULL," +
                        "`EXPECTED` text NOT NULL," +
                        "`OPERATING_CARRIER` text NOT NULL," +
                        "`OPERATING_CARRIER_NAME` text NOT NULL," +
                        "`TERMINAL` text NOT NULL," +
                        "`REMARK` text NOT NULL," +
                        "`CHECKIN` text NOT NULL," +
                        "`BOARDING` text NOT NULL," +
                        "`BOOKINGLINK` text NOT NULL," +
                        "`GATE` text NOT NULL," +
                        "`COLOR` text NOT NULL," +
                        "`FONTCOLOR` text NOT NULL," +
                        "`TERMINALCHECKIN` text NOT NULL," +
                        "`TERMINALCHECKINSHORT` text NOT NULL," +
                        "`TERMINALGATE` text NOT NULL," +
                        "`TERMINALGATESHORT` text NOT NULL" +
                        "); ");

			} catch (SQLException e) {
				Log.e("CGN", CLASSNAME, e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            try {
                // IF NOT EXISTS lets this create a table that is missing entirely, and makes it a
                // no-op when the table is already there.
                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS `FLIGHTS`(" +
                                "`ID` integer PRIMARY KEY AUTOINCREMENT," +
                                "`DEPARTURE` integer not null," +
                                "`FLIGHTDATE` DATETIME NOT NULL," +
                                "`FLIGHTNUMBER` text NOT NULL," +
                                "`PLANETYPE` text NOT NULL," +
                                "`DESTINATION` text NOT NULL," +
                                "`DESTINATION_EXPANDED` text NOT NULL," +
                                "`FLIGHTSTATUS` text NOT NULL," +
                                "`FLIGHTMODE` text NOT NULL," +
                                "`DESTINATION_COUNTRYCODE` text NOT NULL," +
                                "`RFCDATE` text NOT NULL," +
                                "`EXPECTED` text NOT NULL," +
                                "`OPERATING_CARRIER` text NOT NULL," +
                                "`OPERATING_CARRIER_NAME` text NOT NULL," +
                                "`TERMINAL` text NOT NULL," +
                                "`REMARK` text NOT NULL," +
                                "`CHECKIN` text NOT NULL," +
                                "`BOARDING` text NOT NULL," +
                                "`BOOKINGLINK` text NOT NULL," +
                                "`GATE` text NOT NULL," +
                                "`COLOR` text NOT NULL," +
                                "`FONTCOLOR` text NOT NULL," +
                                "`TERMINALCHECKIN` text NOT NULL," +
                                "`TERMINALCHECKINSHORT` text NOT NULL," +
                                "`TERMINALGATE` text NOT NULL," +
                                "`TERMINALGATESHORT` text NOT NULL" +
                                "); ");

            } catch (SQLException e) {
                Log.e("CGN", CLASSNAME, e);
            }
            // SQLite refuses to add a NOT NULL column without a default, so each new column gets
            // DEFAULT '', and existing rows receive empty text.
            String[] queries = {
                    "ALTER TABLE `FLIGHTS` ADD COLUMN GATE TEXT NOT NULL DEFAULT ''",
                    "ALTER TABLE `FLIGHTS` ADD COLUMN COLOR TEXT NOT NULL DEFAULT ''",
                    "ALTER TABLE `FLIGHTS` ADD COLUMN FONTCOLOR TEXT NOT NULL DEFAULT ''",
                    "ALTER TABLE `FLIGHTS` ADD COLUMN TERMINALCHECKIN TEXT NOT NULL DEFAULT ''",
                    "ALTER TABLE `FLIGHTS` ADD COLUMN TERMINALCHECKINSHORT TEXT NOT NULL DEFAULT ''",
                    "ALTER TABLE `FLIGHTS` ADD COLUMN TERMINALGATE TEXT NOT NULL DEFAULT ''",
                    "ALTER TABLE `FLIGHTS` ADD COLUMN TERMINALGATESHORT TEXT NOT NULL DEFAULT ''"
            };

            // Each ALTER runs in its own try: when a column already exists, for example because
            // the CREATE above has just built the table with every column, SQLite reports a
            // duplicate column. Catching that error per statement lets the remaining columns still
            // be added.
            for (String q : queries) {
                try {
                    db.execSQL(q);
                } catch (SQLException e) {
                    Log.e("CGN", CLASSNAME, e);
                }
            }
		}
	}

	public DBHelper(Context context) {
		dbOpenHelper = new DBOpenHelper(context);
		// Opens the database at once, so any onCreate or onUpgrade work happens inside this
		// constructor.
		establishDb();
	}


    /**
     * A null flight is ignored. ID is left out so AUTOINCREMENT assigns one; the row id that
     * insert returns is discarded, so f keeps whatever id it had.
     */
    public void insertFlight(Flight f) {
        if (f == null) {
            return;
        }

        ContentValues vals = new ContentValues();
        // Stored as 1 or 0; getFlights treats only 1 as a departure.
        vals.put(COLS_FLIGHTS[1], f.isDeparture() ? 1 : 0);
        // Epoch milliseconds. A null date becomes 0, which getFlights turns into new Date(0), not
        // null.
        vals.put(COLS_FLIGHTS[2], f.getDate() != null ? f.getDate().getTime() : 0);
        // Null text becomes "" here and in the lines below, because every text column is NOT NULL.
        vals.put(COLS_FLIGHTS[3], f.getFlightnumber() == null ? "" : f.getFlightnumber());
        vals.put(COLS_FLIGHTS[4], f.getPlaneType() == null ? "" : f.getPlaneType());
        vals.put(COLS_FLIGHTS[5], f.getDestination() == null ? "" : f.getDestination());
        vals.put(COLS_FLIGHTS[6], f.getDestination_expanded() == null ? "" : f.getDestination_expanded());
        vals.put(COLS_FLIGHTS[7], f.getStatus() == null ? "" : f.getStatus());
        vals.put(COLS_FLIGHTS[8], f.getMode() == null ? "" : f.getMode());
        vals.put(COLS_FLIGHTS[9], f.getDestination_countrycode() == null ? "" : f.getDestination_countrycode());
        vals.put(COLS_FLIGHTS[10], f.getRfcdate() == null ? "" : f.getRfcdate());
        vals.put(COLS_FLIGHTS[11], f.getExpected() == null ? "" : f.getExpected());
        vals.put(COLS_FLIGHTS[12], f.getOperating_carrier() == null ? "" : f.getOperating_carrier());
        vals.put(COLS_FLIGHTS[13], f.getOperating_carrier_name() == null ? "" : f.getOperating_carrier_name());
        vals.put(COLS_FLIGHTS[14], f.getTerminal() == null ? "" : f.getTerminal());
        vals.put(COLS_FLIGHTS[15], f.getRemark() == null ? "" : f.getRemark());
        vals.put(COLS_FLIGHTS[16], f.getCheckin() == null ? "" : f.getCheckin());
        vals.put(COLS_FLIGHTS[17], f.getBoarding() == null ? "" : f.getBoarding());
        vals.put(COLS_FLIGHTS[18], f.getBookinglink() == null ? "" : f.getBookinglink());
        vals.put(COLS_FLIGHTS[19], f.getGate() == null ? "" : f.getGate());
        vals.put(COLS_FLIGHTS[20], f.getColor() == null ? "" : f.getColor());
        vals.put(COLS_FLIGHTS[21], f.getFontColor() == null ? "" : f.getFontColor());
        vals.put(COLS_FLIGHTS[22], f.getTerminalCheckin() == null ? "" : f.getTerminalCheckin());
        vals.put(COLS_FLIGHTS[23], f.getTerminalCheckinShort() == null ? "" : f.getTerminalCheckinShort());
        vals.put(COLS_FLIGHTS[24], f.getTerminalGate() == null ? "" : f.getTerminalGate());
        vals.put(COLS_FLIGHTS[25], f.getTerminalGateShort() == null ? "" : f.getTerminalGateShort());

        // Reopens the database if cleanup has closed it.
        establishDb();
        db.insert("FLIGHTS", null, vals);
    }

    public void updateFlight(Flight f) {
        // Only ids of 1 or more are written; a flight without a stored id (below 1) is silently
        // skipped.
        if (f == null || f.getId() < 1) {
            return;
        }

        ContentValues vals = new ContentValues();
        // With ID included, replace relies on SQLite's REPLACE: the row with this id is deleted
        // and the new values are inserted. If no row has this id, a new row is created with it.
        vals.put(COLS_FLIGHTS[0], f.getId());
        vals.put(COLS_FLIGHTS[1], f.isDeparture() ? 1 : 0);
        vals.put(COLS_FLIGHTS[2], f.getDate() != null ? f.getDate().getTime() : 0);
        vals.put(COLS_FLIGHTS[3], f.getFlightnumber() == null ? "" : f.getFlightnumber());
        vals.put(COLS_FLIGHTS[4], f.getPlaneType() == null ? "" : f.getPlaneType());
        vals.put(COLS_FLIGHTS[5], f.getDestination() == null ? "" : f.getDestination());
        vals.put(COLS_FLIGHTS[6], f.getDestination_expanded() == null ? "" : f.getDestination_expanded());
        vals.put(COLS_FLIGHTS[7], f.getStatus() == null ? "" : f.getStatus());
        vals.put(COLS_FLIGHTS[8], f.getMode() == null ? "" : f.getMode());
        vals.put(COLS_FLIGHTS[9], f.getDestination_countrycode() == null ? "" : f.getDestination_countrycode());
        vals.put(COLS_FLIGHTS[10], f.getRfcdate() == null ? "" : f.getRfcdate());
        vals.put(COLS_FLIGHTS[11], f.getExpected() == null ? "" : f.getExpected());
        vals.put(COLS_FLIGHTS[12], f.getOperating_carrier() == null ? "" : f.getOperating_carrier());
        vals.put(COLS_FLIGHTS[13], f.getOperating_carrier_name() == null ? "" : f.getOperating_carrier_name());
        vals.put(COLS_FLIGHTS[14], f.getTerminal() == null ? "" : f.getTerminal());
        vals.put(COLS_FLIGHTS[15], f.getRemark() == null ? "" : f.getRemark());
        vals.put(COLS_FLIGHTS[16], f.getCheckin() == null ? "" : f.getCheckin());
        vals.put(COLS_FLIGHTS[17], f.getBoarding() == null ? "" : f.getBoarding());
        vals.put(COLS_FLIGHTS[18], f.getBookinglink() == null ? "" : f.getBookinglink());
        vals.put(COLS_FLIGHTS[19], f.getGate() == null ? "" : f.getGate());
        vals.put(COLS_FLIGHTS[20], f.getColor() == null ? "" : f.getColor());
        vals.put(COLS_FLIGHTS[21], f.getFontColor() == null ? "" : f.getFontColor());
        vals.put(COLS_FLIGHTS[22], f.getTerminalCheckin() == null ? "" : f.getTerminalCheckin());
        vals.put(COLS_FLIGHTS[23], f.getTerminalCheckinShort() == null ? "" : f.getTerminalCheckinShort());
        vals.put(COLS_FLIGHTS[24], f.getTerminalGate() == null ? "" : f.getTerminalGate());
        vals.put(COLS_FLIGHTS[25], f.getTerminalGateShort() == null ? "" : f.getTerminalGateShort());

        establishDb();
        db.replace("FLIGHTS", null, vals);
    }

    /**
     * Returns every row as a raw List of Flight, in no defined order since no orderBy is given.
     */
    public List getFlights() {
        List<Flight> flights = new ArrayList<Flight>();

        establishDb();
        Cursor cursor = null;
        // If SQLException is thrown, it is swallowed and the flights read so far are returned; the
        // finally block still closes the cursor.
        try {
            // query (String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) 
            cursor = db.query("FLIGHTS", COLS_FLIGHTS, null, null, null, null, null); 
            
            // Steps the cursor exactly rc times; an empty table gives rc = 0 and an empty list.
            int rc = cursor.getCount();
            cursor.moveToFirst();

            for (int i = 0; i < rc; i++) {

                Flight item = new Flight();

                // Indices follow the COLS_FLIGHTS projection: 0 is ID, 1 is DEPARTURE, 2 is
                // FLIGHTDATE, and so on up to 25.
                item.setId(cursor.getInt(0));
                item.setDeparture(cursor.getInt(1) == 1);
                item.setDate(new Date(cursor.getLong(2)));
                // Null text saved by insertFlight comes back here as "", not null.
                item.setFlightnumber(cursor.getString(3));
                item.setPlaneType(cursor.getString(4));
                item.setDestination(cursor.getString(5));
                item.setDestination_expanded(cursor.getString(6));
                item.setStatus(cursor.getString(7));
                item.setMode(cursor.getString(8));
                item.setDestination_countrycode(cursor.getString(9));
                item.setRfcdate(cursor.getString(10));
                item.setExpected(cursor.getString(11));
                item.setOperating_carrier(cursor.getString(12));
                item.setOperating_carrier_name(cursor.getString(13));
                item.setTerminal(cursor.getString(14));
                item.setRemark(cursor.getString(15));
                item.setCheckin(cursor.getString(16));
                item.setBoarding(cursor.getString(17));
                item.setBookinglink(cursor.getString(18));
                item.setGate(cursor.getString(19));
                item.setColor(cursor.getString(20));
                item.setFontColor(cursor.getString(21));
                item.setTerminalCheckin(cursor.getString(22));
                item.setTerminalCheckinShort(cursor.getString(23));
                item.setTerminalGate(cursor.getString(24));
                item.setTerminalGateShort(cursor.getString(25));
                flights.add(item);

                cursor.moveToNext();
            }

        } catch (SQLException e) {

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return flights;
    }

    /**
     * The flight number and RFC date that flightExists and removeFlight match; a null one is the
     * empty text that insertFlight stores for it.
     */
    private static String[] matchArgs(Flight f) {
        return new String[] {f.getFlightnumber() == null ? "" : f.getFlightnumber(), f.getRfcdate() == null ? "" : f.getRfcdate()};
    }

    /**
     * Counts rows with the same flight number and RFC date as f, null being matched as "". Returns
     * true for a count of one or more, and false for zero or when the query throws SQLException.
     */
    public boolean flightExists(Flight f) {
        Cursor cursor = null;
        establishDb();
        try {
            cursor = db.rawQuery("SELECT count (id) as c FROM FLIGHTS where FLIGHTNUMBER=? and RFCDATE = ? " , matchArgs(f));
            // An aggregate COUNT yields one row even when nothing matches, so this check is only a
            // guard and the count decides the result.
            if(cursor.getCount() != 0) {
                cursor.moveToFirst();
                return cursor.getInt(0) > 0;
            }

        } catch (SQLException e) {

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Deletes every row matching the flight number and RFC date, so duplicates that insertFlight
     * stored for the same pair all go at once; ID is not used. An SQLException is swallowed.
     */
    public void removeFlight(Flight f) {
        establishDb();
        try {
            db.delete("FLIGHTS", " FLIGHTNUMBER = ? and RFCDATE = ?", matchArgs(f));
           } catch (SQLException e) {

        }
    }

	private void establishDb() {
		if (db == null) {
			// The first open may run onCreate or onUpgrade before returning.
			db = dbOpenHelper.getWritableDatabase();
		}
	}

	/**
	 * Close DB-Connection
	 */
	public void cleanup() {
		if (db != null) {
			db.close();
			// Reset so that establishDb opens a fresh connection on the next call instead of using
			// a closed one.
			db = null;
		}
	}

}
