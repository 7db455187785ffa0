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
        landmarks.put("Terminal 1", new LatLng(50.8789, 7.1226));
        landmarks.put("Terminal 2", new LatLng(50.8779, 7.1194));
        landmarks.put("Parking P2", new LatLng(50.8808, 7.1185));
        landmarks.put("Train station", new LatLng(50.8784, 7.1215));
        CGN_AREA_LANDMARKS = Collections.unmodifiableMap(landmarks);
    }
}
