/*
 * Checks DBHelper, the SQLite store for saved flights. It covers insert and read-back, update by
 * id, existence and removal by flight number plus RFC date, and the upgrade of a version 4
 * database. Each test creates its own helper on the Robolectric application context, and close()
 * calls cleanup afterwards. Flights are compared field by field through FlightTest.fields, so a
 * value written to the wrong column fails the test.
 */
package cgn.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cgn.app.model.Flight;
import cgn.app.model.FlightTest;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private DBHelper helper;

    @After
    public void close() {
        // helper stays null when a test fails before creating it.
        if (helper != null) {
            helper.cleanup();
        }
    }

    /** A flight whose text fields hold their own names (so a column mix-up shows), or all null. */
    private static Flight sample(boolean nulls) throws IllegalAccessException {
        Flight f = new Flight();
        for (Field x : Flight.class.getDeclaredFields()) {
            if (x.getType() == String.class) {
                x.setAccessible(true);
                x.set(f, nulls ? null : x.getName() + "-value");
            }
        }
        // Only the full sample gets a mode and a date; the null sample keeps a null date.
        if (!nulls) {
            f.setMode("D");
            f.setDate(new Date(1709645700000L));
        }
        return f;
    }

    private static Flight flight(String number, String rfcdate) {
        Flight f = new Flight();
        f.setFlightnumber(number);
        f.setRfcdate(rfcdate);
        return f;
    }

    @SuppressWarnings("unchecked")
    private List<Flight> stored() {
        return helper.getFlights();
    }

    @Test
    public void storedFlightComesBackWithEveryFieldAndAnId() throws Exception {
        helper = new DBHelper(context);
        Flight f = sample(false);

        helper.insertFlight(f);

        Flight back = stored().get(0);
        // The database assigns the id, so the original takes that id before the whole-object
        // comparison.
        assertTrue(back.getId() > 0);
        f.setId(back.getId());
        assertEquals(FlightTest.fields(f), FlightTest.fields(back));
    }

    @Test
    public void nullsAreStoredAsEmptyTextAndANullDateAsTheEpoch() throws Exception {
        helper = new DBHelper(context);

        helper.insertFlight(sample(true));

        Map<String, Object> back = FlightTest.fields(stored().get(0));
        // A null date reads back as Date(0). Removing date, id and departure leaves only the text
        // fields, and each of them must be "".
        assertEquals(new Date(0), back.remove("date"));
        back.remove("id");
        back.remove("departure");
        for (Map.Entry<String, Object> e : back.entrySet()) {
            assertEquals(e.getKey(), "", e.getValue());
        }
        // A flight whose number and RFC date are null is both found and removed. Queries therefore
        // match those nulls to the empty text stored for them.
        assertTrue(helper.flightExists(sample(true)));
        helper.removeFlight(sample(true));
        assertTrue(stored().isEmpty());
    }

    @Test
    public void updateReplacesTheRowWithTheSameIdAndIgnoresUnstoredFlights() {
        helper = new DBHelper(context);
        helper.insertFlight(flight("LH 1", "Tue, 05 Mar 2024 06:05:00"));
        Flight f = stored().get(0);
        f.setGate("B12");

        helper.updateFlight(f);
        // This flight was never inserted, so its id matches no row: nothing changes and no row is
        // added.
        helper.updateFlight(flight("LH 2", "Tue, 05 Mar 2024 07:00:00"));

        assertEquals(1, stored().size());
        assertEquals("B12", stored().get(0).getGate());
    }

    @Test
    public void aFlightExistsByNumberAndRfcDate() {
        helper = new DBHelper(context);
        helper.insertFlight(flight("LH 1", "Tue, 05 Mar 2024 06:05:00"));

        Flight same = flight("LH 1", "Tue, 05 Mar 2024 06:05:00");
        same.setGate("other gate");
        // Only flight number and RFC date decide a match. A different gate still matches, but a
        // changed date or number does not.
        assertTrue(helper.flightExists(same));
        assertFalse(helper.flightExists(flight("LH 1", "Wed, 06 Mar 2024 06:05:00")));
        assertFalse(helper.flightExists(flight("LH 2", "Tue, 05 Mar 2024 06:05:00")));
    }

    @Test
    public void removeDeletesEveryDuplicateAndNothingElse() {
        helper = new DBHelper(context);
        Flight f = flight("LH 1", "Tue, 05 Mar 2024 06:05:00");
        helper.insertFlight(f);
        // Inserting the same flight twice gives two rows with equal number and RFC date.
        helper.insertFlight(f);
        helper.insertFlight(flight("LH 1", "Wed, 06 Mar 2024 06:05:00"));
        helper.insertFlight(flight("LH 2", "Tue, 05 Mar 2024 06:05:00"));

        helper.cleanup(); // as the activity's onStop leaves it
        // removeFlight must still work after cleanup.
        helper.removeFlight(f);
        helper.cleanup();

        assertFalse(helper.flightExists(f));
        // Both duplicates are gone, leaving the two rows that differ in date or number.
        assertEquals(2, stored().size());
    }

    @Test
    public void versionFourDatabaseIsUpgradedAndKeepsItsRows() throws Exception {
        String[] oldCols = ("DEPARTURE FLIGHTDATE FLIGHTNUMBER PLANETYPE DESTINATION DESTINATION_EXPANDED FLIGHTSTATUS"
                + " FLIGHTMODE DESTINATION_COUNTRYCODE RFCDATE EXPECTED OPERATING_CARRIER OPERATING_CARRIER_NAME"
                + " TERMINAL REMARK CHECKIN BOARDING BOOKINGLINK").split(" ");
        File path = context.getDatabasePath("cgn");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE `FLIGHTS`(`ID` integer PRIMARY KEY AUTOINCREMENT, "
                + String.join(" text NOT NULL, ", oldCols) + " text NOT NULL)");
        ContentValues row = new ContentValues();
        for (String c : oldCols) {
            // Each column holds its own name in lower case, so the values read back show which old
            // column fed which field.
            row.put(c, c.toLowerCase());
        }
        // These three get real values instead: 1, a millisecond time of 1000, and "D".
        row.put("DEPARTURE", 1);
        row.put("FLIGHTDATE", 1000L);
        row.put("FLIGHTMODE", "D");
        old.insert("FLIGHTS", null, row);
        // Version 4 marks this file as the old schema, which the new DBHelper has to upgrade when
        // it opens it.
        old.setVersion(4);
        old.close();

        helper = new DBHelper(context);

        List<Flight> flights = stored();
        assertEquals(1, flights.size());
        Flight kept = flights.get(0);
        assertEquals("flightnumber|bookinglink|1000|true", kept.getFlightnumber() + "|" + kept.getBookinglink()
                + "|" + kept.getDate().getTime() + "|" + kept.isDeparture());
        // Fields that have no column in the old table come back as empty strings.
        assertEquals("||||||", kept.getGate() + "|" + kept.getColor() + "|" + kept.getFontColor() + "|"
                + kept.getTerminalCheckin() + "|" + kept.getTerminalCheckinShort() + "|" + kept.getTerminalGate()
                + "|" + kept.getTerminalGateShort());
        // Inserting a full sample after the upgrade shows that the new columns exist.
        helper.insertFlight(sample(false));
        assertEquals(2, stored().size());
    }
}
