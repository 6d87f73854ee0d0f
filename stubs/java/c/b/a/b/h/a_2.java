/*
 * Stand-in for the maps library's camera update: where the camera should look. Made by the app's
 * factory calls (c.b.a.b.d.n.r.a(LatLng) and r.a(LatLng, float)) and applied by the map's
 * a(update) (animate) and b(update) (move).
 */
package c.b.a.b.h;

import com.google.android.gms.maps.model.LatLng;

public final class a_2 {

    public final LatLng target;

    /** Zoom level, or NaN when the update keeps the map's current zoom. */
    public final float zoom;

    public a_2(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
