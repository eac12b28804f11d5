package fendevia.dorsatia.es.relojlaboral;

import android.location.Location;

/**
 * A punch kept offline: its time, the QR code read for it ("" without one) and the location; adicional marks a
 * location report (registro_adicional) rather than a punch.
 */
public class LocationSample {
    long timestamp;
    String qr;
    Location location;
    boolean adicional;

    LocationSample(long stamp,  String code) {
        qr = code;
        timestamp = stamp;
        adicional = false;
    }

}
