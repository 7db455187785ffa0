package cgn.app.json;

import android.util.Log;

import cgn.app.model.Ticker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the JSON replies for the properties and the ticker.
 */
public class JSONParser {

    /**
     * Gives the reply's top-level values as strings, keyed by name; nested objects, arrays and
     * JSON nulls are left out. A reply that does not parse gives an empty map, never null.
     */
    public Map<String, String> parseProperties(String data) {
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(data);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.opt(key);
                if (value == null || value == JSONObject.NULL
                        || value instanceof JSONObject || value instanceof JSONArray) {
                    continue;
                }
                map.put(key, json.optString(key));
            }
        } catch (JSONException e) {
            Log.e("CGN", e.toString(), e);
        }
        return map;
    }

    /**
     * Reads news, color, background and url; a missing key stays null, so the views fall back to
     * their defaults. Returns null when the reply does not parse.
     */
    public Ticker parseTicker(String data) {
        try {
            JSONObject json = new JSONObject(data);
            Ticker ticker = new Ticker();
            ticker.setNews(getString(json, "news"));
            ticker.setColor(getString(json, "color"));
            ticker.setBackground(getString(json, "background"));
            ticker.setUrl(getString(json, "url"));
            return ticker;
        } catch (JSONException e) {
            Log.e("CGN", e.toString(), e);
        }
        return null;
    }

    // null for a missing key or a JSON null, otherwise the value as a string
    private static String getString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
