/*
 * Turns a schedule XML document into a list of Flight objects plus paging data. parse registers
 * android.sax listeners, then runs one SAX pass. The attributes of the flights element give count,
 * nextpage and direction. Each flight start creates a new currentFlight, each known child element
 * copies its text onto it, and the flight end appends it to flightList. The text of a waitingtime
 * element directly under schedule is stored on its own, and callers read results through the
 * getters once parse has returned.
 */
package cgn.app.xml;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import cgn.app.model.Flight;
import cgn.app.util.ConvertUtil;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FlightSearchParser {

    /**
     * Cleared at the start of every parse, so it holds only flights from the latest document.
     */
    private final List flightList = new ArrayList();
    /**
     * count, nextpage and direction are overwritten only when a flights element starts; if a later
     * document lacks one, the values from the previous parse stay.
     */
    private int count;
    private boolean nextpage;
    private String direction;
    /**
     * Shared by every listener of one flight element; the start listener replaces it, so each
     * appended Flight is a separate object.
     */
    private Flight currentFlight;
    private String HTMLWaitingtime;

    /**
     * Can be called again on the same instance, which resets flightList but not the paging fields
     * or the waiting time.
     */
    public void parse(String data) {
        // init Root element
        RootElement root = new RootElement("schedule");
        // create flights element
        Element flightsElement = root.getChild("flights");
        // waitingtime is a direct child of schedule, not of flights.
        Element waitingtime = root.getChild("waitingtime");
        Element flight = flightsElement.getChild("flight");

        flightsElement.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // A missing or non-numeric "count" counts as 0.
                count = ConvertUtil.parseInt(attributes.getValue("", "count"));
                // Boolean.parseBoolean yields true only for the text true in any letter case; a
                // missing attribute gives null and therefore false.
                nextpage = Boolean.parseBoolean(attributes.getValue("", "nextpage"));
                direction = attributes.getValue("", "direction");

            }
        });
        if (waitingtime != null) {
            waitingtime.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    HTMLWaitingtime = body;
                }
            });
        }

        // add flight to flightList
        flight.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                flightList.add(currentFlight);
            }
        });
        flight.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                currentFlight = new Flight();
                // The nr attribute seeds the flight number, and a flightnumber child element, if
                // present, overwrites it when it closes.
                currentFlight.setFlightnumber(attributes.getValue("", "nr"));
                // flightmode is stored exactly as given; this parser does not interpret it.
                currentFlight.setMode(attributes.getValue("", "flightmode"));
            }
        });
        flight.getChild("flightnumber").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentFlight.setFlightnumber(body);
            }
        });

        flight.getChild("plane_type").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentFlight.setPlaneType(body);
            }
        });
        flight.getChild("destination").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentFlight.setDestination(body);
            }
        });
        flight.getChild("destination_expanded").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentFlight.setDestination_expanded(body);
            }
        });
        flight.getChild("destination_countrycode").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentFlight.setDestination_countrycode(body);
            }
        });
        flight.getChild("rfcdate").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // rfcdate and expected are kept as raw strings, and no date parsing happens in
                // this parser.
                currentFlight.setRfcdate(body);
            }
        });
        flight.getChild("expected").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentFlight.setExpected(body);
            }
        });
        flight.getChild("operating_carrier").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentFlight.setOperating_carrier(body);
            }
        });
        flight.getChild("operating_carrier_name").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentFlight.setOperating_carrier_name(body);
            }
        });
        flight.getChild("terminal").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentFlight.setTerminal(body);
            }
        });
        flight.getChild("terminal_checkin").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentFlight.setTerminalCheckin(body);
            }
        });
        flight.getChild("terminal_checkin_short").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentFlight.setTerminalCheckinShort(body);
            }
        });
        flight.getChild("terminal_gate").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentFlight.setTerminalGate(body);
            }
        });
        flight.getChild("terminal_gate_short").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentFlight.setTerminalGateShort(body);
            }
        });
        flight.getChild("color").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // The body is treated as a bare hex colour and prefixed, so FF0000 becomes
                // #FF0000, and an empty body gives just #.
                currentFlight.setColor("#" + body);
            }
        });
        flight.getChild("fontcolor").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentFlight.setFontColor("#" + body);
            }
        });
        flight.getChild("remark").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentFlight.setRemark(body);
            }
        });
        flight.getChild("gate").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentFlight.setGate(body);
            }
        });
        flight.getChild("checkin").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentFlight.setCheckin(body);
            }
        });
        flight.getChild("status").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentFlight.setStatus(body);
            }
        });
        flight.getChild("boarding").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentFlight.setBoarding(body);
            }
        });
        // add booking link
        flight.getChild("bookinglink").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentFlight.setBookinglink(body);
            }
        });

        try {
            // parsing data
            flightList.clear();
            Xml.parse(data, root.getContentHandler());
        } catch (SAXException ignored) {
        }
    }

    /**
     * Returns the internal list itself, not a copy, and the next parse call clears it.
     */
    public List getFlightList() {
        return flightList;
    }

    public int getCount() {
        return count;
    }

    public boolean isNextpage() {
        return nextpage;
    }

    public String getDirection() {
        return direction;
    }

}
