/*
 * Static helpers that turn country and destination lists into string arrays for display, filter
 * destinations by country, and turn RFC date strings into compact yyyyMMdd strings through
 * DateTool. Parse failures return 0, null or an empty string instead of throwing.
 */
package cgn.app.util;

import android.util.Log;

import cgn.app.model.Country;
import cgn.app.model.Destination;
import cgn.app.xml.DateTool;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class ConvertUtil {

    /**
     * Returns 0 for null, non-numeric or out-of-range input such as "2147483648", so 0 cannot be
     * told apart from a real zero.
     */
    public static int parseInt(String string) {
        try {
            return Integer.parseInt(string);
        } catch (Exception e) {
            return 0;
        }

    }

    /**
     * Gives the names when names is true and the country codes otherwise; the output keeps the
     * list order.
     */
    public static String[] getCountriesAsStringArray(List<Country> countries, boolean names) {
        if (countries == null) {
            return null;
        }
        String[] charSequences = new String[countries.size()];

        for (int i = 0; i < countries.size(); i++) {
            Country country = countries.get(i);
            charSequences[i] = names ? country.getName() : country.getCountryCode();
        }
        return charSequences;
    }

    /**
     * A null country or one with an empty code returns the input list itself, unfiltered and even
     * if null. Otherwise it builds a new list of destinations whose country matches the code or is
     * the empty string. Entries with no country therefore appear under every country.
     */
    public static ArrayList<Destination> getDestinationByCountry(ArrayList<Destination> destinations, Country country) {

        if (country == null || "".equals(country.getCountryCode())) {
            return destinations;
        }

        if (destinations == null) {
            return null;
        }
        ArrayList<Destination> dests = new ArrayList<>();
        for (int i = 0; i < destinations.size(); i++) {
            Destination dest = destinations.get(i);
            if (country.getCountryCode().equals(dest.getCountry()) || "".equals(dest.getCountry())) {
                dests.add(dest);
            }
        }

        return dests;

    }

    public static String[] getDestinationsAsStringArray(List<Destination> destinations) {
        if (destinations == null) {
            return null;

        }

        ArrayList<String> dests = new ArrayList<>();

        for (int i = 0; i < destinations.size(); i++) {
            Destination destination = destinations.get(i);
            dests.add(destination.getName());
        }
        return dests.toArray(new String[0]);
    }

    /**
     * Returns null instead of throwing when the string does not match rfcFormat, including when it
     * is null.
     */
    public static Date getFromRFCDate(String date) {
        try {
            return DateTool.rfcFormat.parse(date);
        } catch (Exception e) {
            Log.e("CGN", "getTime", e);
            return null;
        }
    }


    /**
     * Formats with Locale.ROOT as a four-digit year and zero-padded two-digit month and day, in
     * the default time zone. A null date gives "".
     */
    public static String getYYYYMMDDDate(Date date) {
        if (date == null) {
            return "";
        }
        return String.format(Locale.ROOT, "%1$tY%1$tm%1$td", date);
    }

    /**
     * An unparsable string goes through the null date and comes back as "".
     */
    public static String getYYYYMMDDFromRFCDate(String date) {
        return getYYYYMMDDDate(getFromRFCDate(date));
    }
}
