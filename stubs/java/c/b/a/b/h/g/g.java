/*
 * Stand-in for the maps library's marker options: what a new marker looks like. The app sets the
 * title (c_4), the icon (e) and the rotation in degrees (k) directly, and the position with a(LatLng).
 */
package c.b.a.b.h.g;

import com.google.android.gms.maps.model.LatLng;

public class g {

    public LatLng position;

    /** Title */
    public String c_4;

    /** Icon; null means the default pin. */
    public a_2 e;

    /** Rotation in degrees. */
    public float k;

    /** Sets the position. */
    public g a(LatLng position) {
        this.position = position;
        return this;
    }
}
