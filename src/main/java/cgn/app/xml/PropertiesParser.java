/*
 * Reads a properties XML document into contact details, a news ticker, map and picture URLs, and a
 * list of terminal and car-park locations. parse attaches android.sax listeners to children of the
 * properties root, passes contact, ticker and both geo lists to helper methods that register their
 * own listeners, and then runs one SAX pass. In each helper, a start listener creates a fresh
 * object in a field that the text listeners then fill. Locations from both geo lists share
 * currentLocation and end up in one locationList, typed by their titles.
 */
package cgn.app.xml;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import cgn.app.model.Contact;
import cgn.app.model.Location;
import cgn.app.model.Ticker;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PropertiesParser {

    /**
     * Never cleared, so repeated parse calls on one instance append more locations.
     */
    private final ArrayList locationList = new ArrayList();
    private Location currentLocation;
    private String parkingMapUrl;
    private String terminalMapUrl;
    private String picofday;
    private Contact contact;
 
    private Ticker ticker;


    public String getParkingMapUrl() {
		return parkingMapUrl;
	}

	public String getTerminalMapUrl() {
		return terminalMapUrl;
	}
	
	

	public void parse(String data) {
        // init Root element
        RootElement root = new RootElement("properties");

        // geo elements
        Element geo = root.getChild("geo");
        Element cont = root.getChild("contact");
        Element pictofday = root.getChild("picofday");
        Element terminalmap = root.getChild("terminalmap");
        Element parkingmap = root.getChild("parkingmap");
        // This local Element hides the ticker field only inside parse; the field itself is set by
        // the start listener in setElementListenerTicker.
        Element ticker = root.getChild("ticker");

        pictofday.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                picofday = body;
            }
        });
        
        terminalmap.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                terminalMapUrl = body;
            }
        });
             
        parkingmap.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                parkingMapUrl = body;
            }
        });
        
        setElementListenerContact(cont);
        setElementListenerTicker(ticker);
        // Terminals and car parks register on separate paths but write to the same currentLocation
        // and locationList, so the list mixes both in document order.
        setElementListener("terminals", "terminal",geo);
        setElementListener("carparks", "carpark",geo);
        
        try {
            // parsing data
            Xml.parse(data, root.getContentHandler());
        } catch (SAXException e) {
    		// Parse errors are logged under tag CGN and not rethrown, and fields set before the
    		// error keep their values.
    		Log.e("CGN", e.toString(),e);
        }
    }


	private void setElementListenerContact(Element cont) {
        // A new Contact is made each time a contact element opens, so a later contact element
        // replaces an earlier one.
        cont.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                contact = new Contact();

            }
        });
        cont.getChild("name").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                contact.setName(body);
            }
        });
        cont.getChild("email").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                contact.setEmail(body);
            }
        });

        cont.getChild("tel").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                contact.setTel(body);
            }
        });
        cont.getChild("fax").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                contact.setFax(body);
            }
        });
		
	}

	private void setElementListenerTicker(Element tic) {
        // Each ticker element creates a new Ticker, whose background, color, news and url are
        // filled as those children close.
        tic.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                ticker = new Ticker();

            }
        });
        tic.getChild("background").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						ticker.setBackground(body);
					}
				});
        tic.getChild("color").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						ticker.setColor(body);
					}
				});
        tic.getChild("news").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						ticker.setNews(body);
					}
				});
        tic.getChild("url").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						ticker.setUrl(body);
					}
				});
		
	}
	
	/**
	 * listElement names the wrapper under geo and element the repeated child, as in
	 * geo/carparks/carpark.
	 */
	private void setElementListener(String listElement, String element, Element geo) {
        Element location = geo.getChild(listElement).getChild(element);
        location.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                currentLocation = new Location();
            }
        });
        location.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
            	// titles starting with 't' are terminals, all others car parks
            	if(currentLocation.getTitle() != null && !currentLocation.getTitle().isEmpty()){
            		if(currentLocation.getTitle().toLowerCase().charAt(0) == 't') { currentLocation.setType(1);}
            		else { currentLocation.setType(2);}
            	}
                // Appended after the type is set, which works only here because name has closed
                // before its location ends.
                locationList.add(currentLocation);
            }
        });
        location.getChild("name").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentLocation.setTitle(body);
            }
        });
        

        location.getChild("lat").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Latitude and longitude are stored as the given text, without numeric conversion.
                currentLocation.setLat(body);
            }
        });

        location.getChild("lng").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentLocation.setLng(body);
            }
        });

	}


	public Contact getContact() {
		return contact;
	}


    public ArrayList getLocationList() {
        return locationList;
    }
}
