/*
 * A mutable coordinate pair with a text label, all set by the constructor.
 */
package app.common.model;

public class GeoPoint {
    public double latitude;
    public double longitude;
    public String label;

    public GeoPoint(final double lat, final double lon, final String label) {
        this.latitude = lat;
        this.longitude = lon;
        this.label = label;
    }
}
