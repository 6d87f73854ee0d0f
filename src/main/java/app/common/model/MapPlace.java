/*
 * A field-only position record with address, speed, course, timestamp, power and status. Every
 * field starts at its Java default.
 */
package app.common.model;

import com.google.android.gms.maps.model.LatLng;

public class MapPlace {
    public int status;
    public LatLng latLng;
    public String address;
    public double speed;
    public double course;
    public long timestamp;
    public boolean power;
}
