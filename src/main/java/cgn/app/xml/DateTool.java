/*
 * Holds shared date formats in US locale. The static block pins all three to CET once, when the
 * class loads.
 */
package cgn.app.xml;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helper class <p/>
 */
public abstract class DateTool {

    public static final Locale LOCALE_US = Locale.US;
    public static final TimeZone CET_ZONE = TimeZone.getTimeZone("CET");
    /**
     * The pattern has no zone field, so parsed and printed times depend only on the CET zone set
     * below.
     */
    public static final SimpleDateFormat rfcFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", LOCALE_US);
    public static final SimpleDateFormat airportFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", LOCALE_US);
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", LOCALE_US);

    static {
        // All formats are pinned to CET, the airport's time.
        rfcFormat.setTimeZone(CET_ZONE);
        airportFormat.setTimeZone(CET_ZONE);
        timeFormat.setTimeZone(CET_ZONE);
    }

}
