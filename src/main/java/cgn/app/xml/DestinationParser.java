/*
 * Reads an XML document rooted at airport into two lists: countries from countries/country and
 * destinations from destinations/destination. parse attaches android.sax listeners to those
 * element paths and then runs one SAX pass. For each element, the start listener makes a fresh
 * object in a shared current field, the text listener sets its name, and the end listener appends
 * it. Callers read the results through the getters after parse returns.
 */
package cgn.app.xml;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import cgn.app.model.Country;
import cgn.app.model.Destination;
import cgn.app.util.ConvertUtil;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DestinationParser {

    /**
     * Neither list is cleared in parse, so a second call on the same instance appends to the
     * results of the first.
     */
    private final ArrayList countryList = new ArrayList();
    private final ArrayList destinationList = new ArrayList();
    private Country currentCountry;
    private Destination currentDestination;

    public void parse(String data) {
        // Init Root element
        RootElement root = new RootElement("airport");
        // Create countries element
        Element countries = root.getChild("countries");

        // Create country element
        Element country = countries.getChild("country");
        // Fires before the text and end listeners of the same country element, so currentCountry
        // is already set when they run.
        country.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                currentCountry = new Country();
                currentCountry.setCountryCode(attributes.getValue("", "id"));
            }
        });
        // add country name
        country.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                // The element's whole text body becomes the name, while the id attribute holds the
                // code.
                currentCountry.setName(s);
            }
        });
        // add currentCountry to countryList
        country.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                countryList.add(currentCountry);
            }
        });

        // create destinations element
        Element destinations = root.getChild("destinations");
        Element destination = destinations.getChild("destination");
        destination.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                currentDestination = new Destination();
                currentDestination.setId(attributes.getValue("", "id"));
                // The arr and dep attributes are converted to ints through ConvertUtil, and their
                // raw text is not kept.
                currentDestination.setArr(ConvertUtil.parseInt(attributes.getValue("", "arr")));
                currentDestination.setDep(ConvertUtil.parseInt(attributes.getValue("", "dep")));
                currentDestination.setCountry(attributes.getValue("", "country"));
            }
        });
        destination.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                currentDestination.setName(s);
            }
        });
        destination.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                destinationList.add(currentDestination);
            }
        });

        // A SAXException is dropped silently, so the lists keep whatever entries were finished
        // before the error.
        try {
            // parsing data
            Xml.parse(data, root.getContentHandler());
        } catch (SAXException ignored) {
        }
    }

    // getters
    public ArrayList getDestinationList() {
        return destinationList;
    }

    public ArrayList getCountryList() {
        return countryList;
    }
}
