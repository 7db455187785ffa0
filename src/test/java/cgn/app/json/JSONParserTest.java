/*
 * Checks that JSONParser turns JSON text into a string map and into a Ticker. parseProperties
 * keeps only top-level scalar values, as their text, and gives an empty map for input that is not
 * JSON. parseTicker reads four fields, leaves absent or null ones null, and returns null for text
 * that is not JSON.
 */
package cgn.app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cgn.app.model.Ticker;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

    private final JSONParser parser = new JSONParser();

    @Test
    public void propertiesKeepTopLevelValuesAsStrings() {
        Map<String, String> map = parser.parseProperties("{\"headerimg\":\"https://a.example/h.png\","
                + "\"count\":3,\"on\":true,\"gone\":null,\"nested\":{\"a\":1},\"list\":[1,2]}");

        // The TreeMap sorts the keys so the expected string is stable. The null, object and array
        // values are left out, while the number and the boolean appear as text.
        assertEquals("{count=3, headerimg=https://a.example/h.png, on=true}", new TreeMap<>(map).toString());
    }

    @Test
    public void propertiesThatDoNotParseGiveAnEmptyMap() {
        Map<String, String> map = parser.parseProperties("<html>502 Bad Gateway</html>");

        assertTrue(map.isEmpty());
    }

    @Test
    public void tickerReadsItsFieldsAndLeavesMissingOnesNull() {
        Ticker full = parser.parseTicker("{\"news\":\"Welcome\",\"color\":\"ffffff\",\"background\":\"1565c0\","
                + "\"url\":\"https://a.example/news/\"}");
        // Here "color" is JSON null while background and url are absent; both cases read back as
        // null.
        Ticker partial = parser.parseTicker("{\"news\":\"Only news\",\"color\":null}");

        assertEquals("Welcome|ffffff|1565c0|https://a.example/news/",
                full.getNews() + "|" + full.getColor() + "|" + full.getBackground() + "|" + full.getUrl());
        assertEquals("Only news|null|null|null",
                partial.getNews() + "|" + partial.getColor() + "|" + partial.getBackground() + "|" + partial.getUrl());
    }

    @Test
    public void tickerThatDoesNotParseIsNull() {
        assertNull(parser.parseTicker("Service unavailable"));
    }
}
