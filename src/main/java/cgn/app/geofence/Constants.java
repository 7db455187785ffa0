package cgn.app.geofence;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fixed values for the geofences around the airport.
 */
public final class Constants {

    private Constants() {
    }

    /**
     * Named landmarks around the airport; TabActivity registers one entry geofence per landmark,
     * with the name as the geofence's request id. Kept in insertion order.
     */
    public static final Map<String, LatLng> CGN_AREA_LANDMARKS;

    static {
        Map<String, LatLng> landmarks = new LinkedHashMap<>();
        landmarks.put("Terminal 1", new LatLng(51.0123, 7.0145));
        landmarks.put("Terminal 2", new LatLng(51.0131, 7.0198));
        landmarks.put("Parking P2", new LatLng(51.0142, 7.0221));
        landmarks.put("Train station", new LatLng(51.0110, 7.0170));
        CGN_AREA_LANDMARKS = Collections.unmodifiableMap(landmarks);
    }
}
