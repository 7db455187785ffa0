/*
 * Checks three XML parsers: FlightSearchParser for flight schedules, PropertiesParser for
 * locations, contact and map links, and DestinationParser for countries and destinations. Results
 * are compared through fields(), which prints every instance field in name order, so a value in
 * the wrong field or a missing value shows in one string. Each parser is also given input that
 * breaks off, and it keeps what it read before the break instead of failing.
 */
package cgn.app.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cgn.app.model.Country;
import cgn.app.model.Destination;
import cgn.app.model.Flight;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlParsersTest {

    /** All instance fields by name, to check what a parser stored where. */
    static Map<String, Object> fields(Object o) throws IllegalAccessException {
        // The TreeMap gives a sorted, stable order, so the toString output can be compared as a
        // whole.
        Map<String, Object> m = new TreeMap<>();
        for (Field f : o.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                m.put(f.getName(), f.get(o));
            }
        }
        return m;
    }

    private static String schedule(String flightsAttrs, String flights) {
        // Adds a waitingtime element holding escaped markup after the flights, so the parser must
        // cope with a sibling element that carries entity text.
        return "<schedule><flights " + flightsAttrs + ">" + flights + "</flights>"
                + "<waitingtime>&lt;b&gt;10 min&lt;/b&gt;</waitingtime></schedule>";
    }

    @Test
    public void flightSearchReadsEveryChildIntoItsFieldAndPrefixesColours() throws Exception {
        StringBuilder children = new StringBuilder();
        for (String tag : ("flightnumber plane_type destination destination_expanded destination_countrycode"
                + " rfcdate expected operating_carrier operating_carrier_name terminal terminal_checkin"
                + " terminal_checkin_short terminal_gate terminal_gate_short color fontcolor remark gate"
                + " checkin status boarding bookinglink").split(" ")) {
            // Each child holds its own tag name as text, for example a gate tag holding "gate", so
            // the field map shows which tag filled which field.
            children.append('<').append(tag).append('>').append(tag).append("</").append(tag).append('>');
        }
        FlightSearchParser p = new FlightSearchParser();
        // count, nextpage and direction are attributes of the flights element; nr and flightmode
        // are attributes of each flight.
        p.parse(schedule("count=\"42\" nextpage=\"TRUE\" direction=\"D\"",
                "<flight nr=\"XX 1\" flightmode=\"D\">" + children + "</flight>"));

        assertEquals(42, p.getCount());
        assertTrue(p.isNextpage());
        assertEquals("D", p.getDirection());
        assertEquals(1, p.getFlightList().size());
        // color and fontcolor gain a "#" prefix, and plane_type lands in planeType. The terminal
        // tags fill camel-case fields, and mode D gives departure=true. date stays null and id
        // stays 0.
        assertEquals("{boarding=boarding, bookinglink=bookinglink, checkin=checkin, color=#color, date=null,"
                + " departure=true, destination=destination, destination_countrycode=destination_countrycode,"
                + " destination_expanded=destination_expanded, expected=expected, flightnumber=flightnumber,"
                + " fontColor=#fontcolor, gate=gate, id=0, mode=D, operating_carrier=operating_carrier,"
                + " operating_carrier_name=operating_carrier_name, planeType=plane_type, remark=remark,"
                + " rfcdate=rfcdate, status=status, terminal=terminal, terminalCheckin=terminal_checkin,"
                + " terminalCheckinShort=terminal_checkin_short, terminalGate=terminal_gate,"
                + " terminalGateShort=terminal_gate_short}", fields(p.getFlightList().get(0)).toString());
    }

    @Test
    public void flightNumberComesFromNrUnlessAChildGivesIt() {
        FlightSearchParser p = new FlightSearchParser();
        p.parse(schedule("count=\"2\" direction=\"\"",
                "<flight nr=\"LH 1\" flightmode=\"a\"/>"
                        + "<flight nr=\"LH 2\" flightmode=\"A\"><flightnumber>EW 9</flightnumber></flight>"));

        List<?> flights = p.getFlightList();
        assertEquals("LH 1", ((Flight) flights.get(0)).getFlightnumber());
        // A flightnumber child replaces the number taken from nr, so "EW 9" wins over "LH 2".
        assertEquals("EW 9", ((Flight) flights.get(1)).getFlightnumber());
    }

    @Test
    public void flightsWithoutANumericCountAreStillRead() {
        FlightSearchParser p = new FlightSearchParser();
        p.parse(schedule("count=\"\"", "<flight nr=\"A1\" flightmode=\"D\"/>"));

        // An empty count reads as 0 and does not stop the flights from being parsed.
        assertEquals(0, p.getCount());
        assertEquals(1, p.getFlightList().size());
    }

    @Test
    public void flightSearchStartsAFreshListAndKeepsWhatPrecedesABreak() {
        FlightSearchParser p = new FlightSearchParser();
        p.parse(schedule("count=\"2\"", "<flight nr=\"A1\" flightmode=\"D\"/><flight nr=\"A2\" flightmode=\"D\"/>"));
        // The input ends inside the second flight's gate tag, so parsing stops with an error.
        p.parse("<schedule><flights count=\"7\"><flight nr=\"B1\" flightmode=\"D\"/>"
                + "<flight nr=\"B2\" flightmode=\"D\"><gate>1</ga");

        // The second parse replaced the first parse's list and count. Only B1, which was complete
        // before the break, is kept; B2 is dropped.
        assertEquals(7, p.getCount());
        assertEquals(1, p.getFlightList().size());
        assertEquals("B1", ((Flight) p.getFlightList().get(0)).getFlightnumber());
    }

    @Test
    public void propertiesTypeLocationsByTitleAndReadContactAndMaps() throws Exception {
        PropertiesParser p = new PropertiesParser();
        p.parse("<properties><geo><terminals><terminal><name>Terminal 1</name><lat>50.8</lat><lng>7.1</lng>"
                + "</terminal></terminals><carparks><carpark><name>P2</name><lat>50.9</lat><lng>7.2</lng></carpark>"
                + "<carpark><lat>1</lat></carpark></carparks></geo>"
                + "<contact><name>Airport</name><email>info@airport.example</email><tel>0221</tel><fax>0222</fax>"
                + "</contact><picofday>pic</picofday><terminalmap>https://t.example/t.png</terminalmap>"
                + "<parkingmap>https://t.example/p.png</parkingmap></properties>");

        List<?> l = p.getLocationList();
        assertEquals(3, l.size());
        assertEquals("{lat=50.8, lng=7.1, title=Terminal 1, type=1}", fields(l.get(0)).toString());
        assertEquals("{lat=50.9, lng=7.2, title=P2, type=2}", fields(l.get(1)).toString());
        // With no name, this carpark gets type 0 even though it sits under carparks, and its
        // missing lng stays null.
        assertEquals("untitled: no type", "{lat=1, lng=null, title=null, type=0}", fields(l.get(2)).toString());
        assertEquals("{email=info@airport.example, fax=0222, name=Airport, tel=0221}",
                fields(p.getContact()).toString());
        assertEquals("https://t.example/t.png", p.getTerminalMapUrl());
        assertEquals("https://t.example/p.png", p.getParkingMapUrl());
    }

    @Test
    public void brokenPropertiesKeepWhatWasReadBeforeTheError() {
        PropertiesParser p = new PropertiesParser();
        // parkingmap breaks off, so only terminalmap is set. The parking map and the contact,
        // which is never reached, stay null.
        p.parse("<properties><terminalmap>https://t.example/t.png</terminalmap><parkingmap>x</park");

        assertEquals("https://t.example/t.png", p.getTerminalMapUrl());
        assertNull(p.getParkingMapUrl());
        assertNull(p.getContact());
    }

    @Test
    public void destinationsReadAttributesAndEachParseAppends() throws Exception {
        DestinationParser p = new DestinationParser();
        // The country code, arr, dep and country come from attributes, and the name comes from the
        // element text.
        p.parse("<airport><countries><country id=\"ES\">Spain</country></countries><destinations>"
                + "<destination id=\"PMI\" arr=\"3\" dep=\"4\" country=\"ES\">Palma</destination>"
                + "<destination id=\"XXX\" arr=\"n/a\" country=\"\">Anywhere</destination></destinations></airport>");
        // This document breaks off inside the closing destinations tag, after Munich is complete.
        p.parse("<airport><countries><country id=\"DE\">Germany</country></countries><destinations>"
                + "<destination id=\"MUC\" arr=\"1\" dep=\"2\" country=\"DE\">Munich</destination></dest");

        List<?> c = p.getCountryList();
        // The second parse appended to the first parse's lists instead of replacing them.
        assertEquals(2, c.size());
        assertEquals("{countryCode=ES, name=Spain}", fields(c.get(0)).toString());
        assertEquals("DE", ((Country) c.get(1)).getCountryCode());
        List<?> d = p.getDestinationList();
        assertEquals(3, d.size());
        assertEquals("{arr=3, country=ES, dep=4, id=PMI, name=Palma}", fields(d.get(0)).toString());
        // A non-numeric arr becomes 0, a missing dep is also 0, and an empty country attribute
        // stays an empty string.
        assertEquals("{arr=0, country=, dep=0, id=XXX, name=Anywhere}", fields(d.get(1)).toString());
        assertEquals("Munich", ((Destination) d.get(2)).getName());
    }
}
