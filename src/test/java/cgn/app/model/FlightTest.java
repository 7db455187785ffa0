/*
 * Checks Flight's parceling, its update copy, its date formatting and its mode handling by
 * comparing every instance field at once through reflection. fields() is public so DBHelperTest
 * can reuse the same whole-object comparison. sample() fills each String field with its own name,
 * so a swapped field shows up as a mismatch.
 */
package cgn.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlightTest {

    /**
     * Collects each non-static declared field by name in a TreeMap. Two flights compare equal only
     * when every instance field matches, including id, date and departure.
     */
    public static Map<String, Object> fields(Flight f) throws IllegalAccessException {
        Map<String, Object> m = new TreeMap<>();
        for (Field x : Flight.class.getDeclaredFields()) {
            if (!Modifier.isStatic(x.getModifiers())) {
                x.setAccessible(true);
                m.put(x.getName(), x.get(f));
            }
        }
        return m;
    }

    /** A flight whose text fields all differ (each holds its own name), so a mix-up shows. */
    static Flight sample() throws IllegalAccessException {
        Flight f = new Flight();
        for (Field x : Flight.class.getDeclaredFields()) {
            if (x.getType() == String.class) {
                x.setAccessible(true);
                x.set(f, x.getName() + "-value");
            }
        }
        // The loop also wrote the mode field directly, so setMode runs afterwards to give it a
        // real mode.
        f.setMode("D");
        f.setId(7);
        f.setDate(new Date(1709645700000L));
        return f;
    }

    private static Flight throughParcel(Flight f) {
        Parcel p = Parcel.obtain();
        try {
            f.writeToParcel(p, 0);
            // Rewinds to the start so createFromParcel reads what writeToParcel just wrote,
            // instead of starting at the end of the data.
            p.setDataPosition(0);
            return Flight.CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
        }
    }

    @Test
    public void parcelKeepsEveryField() throws Exception {
        Flight f = sample();

        assertEquals(fields(f), fields(throughParcel(f)));
    }

    @Test
    public void parcelKeepsANullDate() throws Exception {
        Flight f = sample();
        f.setDate(null);

        Flight back = throughParcel(f);
        assertNull(back.getDate());
        assertEquals(fields(f), fields(back));
    }

    @Test
    public void updateTakesTheOtherFlightsDataButKeepsItsId() throws Exception {
        Flight stored = new Flight();
        stored.setId(3);
        Flight fresh = sample();

        stored.update(fresh);

        Map<String, Object> expected = fields(fresh);
        // update copies everything except id, so the expected map is the fresh flight's fields
        // with the stored id 3 put back.
        expected.put("id", 3);
        assertEquals(expected, fields(stored));
    }

    @Test
    public void dateIsFormattedInAirportTime() {
        Flight f = new Flight();
        f.setRfcdate("Tue, 05 Mar 2024 06:05:00");

        // "Tue, 05 Mar 2024 06:05:00" becomes day.month.year hours:minutes, with the clock time
        // unchanged.
        assertEquals("05.03.2024 06:05", f.getDateFormatted());
    }

    @Test
    public void unreadableDateFallsBackToNowInBrackets() {
        Flight f = new Flight();
        f.setRfcdate("2024-03-05 06:05");

        // Text not in RFC form yields "NA[" plus the current time in the same format plus "]".
        // Only the shape is checked, because the time varies.
        assertTrue(f.getDateFormatted(), f.getDateFormatted().matches("NA\\[\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d]"));
    }

    @Test
    public void modeDecidesDepartureInAnyCase() {
        Flight f = new Flight();
        f.setMode("d");
        assertTrue(f.isDeparture());
        f.setMode("A");
        assertFalse(f.isDeparture());
    }
}
