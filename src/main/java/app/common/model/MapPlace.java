package app.common.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Plain field holder. All fields start at Java defaults: 0, null or false.
 */
public class MapPlace {
    public int index;
    public LatLng position;
    public String label;
    public double score;
    public double weight;
    public long timestamp;
    public boolean active;
}
