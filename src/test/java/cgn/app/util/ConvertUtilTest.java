/*
 * Checks ConvertUtil's destination filtering, its conversion to string arrays, its date
 * reformatting and its lenient integer parsing. When there is nothing to filter, filtering returns
 * the same list object. Otherwise it builds a list that keeps the matching destinations and the
 * country-less ones in their original order. A null list gives null.
 */
package cgn.app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import cgn.app.model.Country;
import cgn.app.model.Destination;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConvertUtilTest {

    private static Country country(String code, String name) {
        Country c = new Country();
        c.setCountryCode(code);
        c.setName(name);
        return c;
    }

    private static Destination dest(String name, String country) {
        Destination d = new Destination();
        d.setName(name);
        d.setCountry(country);
        return d;
    }

    /**
     * Includes one destination with an empty country, and two Spanish ones separated by a German
     * one, so both the empty-country handling and the order show.
     */
    private final ArrayList<Destination> all = new ArrayList<>(Arrays.asList(
            dest("Palma", "ES"), dest("Munich", "DE"), dest("Anywhere", ""), dest("Madrid", "ES")));

    @Test
    public void noCountryOrTheAllCountryLeavesTheListUnfiltered() {
        // assertSame is used, not assertEquals: a null country, or one with an empty code, returns
        // the very list that was passed in.
        assertSame(all, ConvertUtil.getDestinationByCountry(all, null));
        assertSame(all, ConvertUtil.getDestinationByCountry(all, country("", "All countries")));
    }

    @Test
    public void aCountryKeepsItsDestinationsAndThoseWithoutCountryInOrder() {
        ArrayList<Destination> es = ConvertUtil.getDestinationByCountry(all, country("ES", "Spain"));

        // "Anywhere" has an empty country and is kept under Spain, sitting between the two Spanish
        // entries just as in the source list.
        assertArrayEquals(new String[] {"Palma", "Anywhere", "Madrid"}, ConvertUtil.getDestinationsAsStringArray(es));
        assertNull(ConvertUtil.getDestinationByCountry(null, country("ES", "Spain")));
    }

    @Test
    public void countriesGiveNamesOrCodes() {
        ArrayList<Country> countries = new ArrayList<>(Arrays.asList(country("", "All"), country("ES", "Spain")));

        assertArrayEquals(new String[] {"All", "Spain"}, ConvertUtil.getCountriesAsStringArray(countries, true));
        // The boolean picks names when true and country codes when false.
        assertArrayEquals(new String[] {"", "ES"}, ConvertUtil.getCountriesAsStringArray(countries, false));
        assertNull(ConvertUtil.getCountriesAsStringArray(null, true));
        assertNull(ConvertUtil.getDestinationsAsStringArray(null));
    }

    @Test
    public void rfcDateBecomesTheSearchDay() {
        assertEquals("20240302", ConvertUtil.getYYYYMMDDFromRFCDate("Sat, 02 Mar 2024 12:30:00"));
        // A date that is not in RFC form gives an empty string rather than an exception.
        assertEquals("", ConvertUtil.getYYYYMMDDFromRFCDate("02.03.2024 12:30"));
    }

    @Test
    public void parseIntGivesZeroForWhatIsNotANumber() {
        assertEquals(12, ConvertUtil.parseInt("12"));
        assertEquals(0, ConvertUtil.parseInt("n/a"));
    }
}
