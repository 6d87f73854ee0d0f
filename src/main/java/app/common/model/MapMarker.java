/*
 * A point on the map with a code, a name and a LatLng. Arrays of these are kept per route id in
 * AttendanceStore's timetables.
 */
package app.common.model;

import com.google.android.gms.maps.model.LatLng;

public class MapMarker {
    public int code;
    public String name;
    public LatLng location;

    public MapMarker(final int code, final String name, final LatLng loc, final double distance) {
        this.code = code;
        this.name = name;
        this.location = loc;
    }
}
