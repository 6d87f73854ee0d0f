/*
 * Stand-in for the maps library's marker: one marker on the map, made by the map's a(options). It
 * keeps its position, title, icon and rotation; the app moves it with a(LatLng), changes its icon
 * with a(descriptor) and its rotation with a(float), and a() shows its info window (the title).
 */
package c.b.a.b.h.g;

import com.google.android.gms.maps.model.LatLng;

public class f {

    public LatLng position;
    public String title;
    public a_2 icon;
    public float rotation;
    public boolean infoWindowShown;

    public f(g options) {
        this.position = options.position;
        this.title = options.c_4;
        this.icon = options.e;
        this.rotation = options.k;
    }

    /** Shows the info window. */
    public void a() {
        infoWindowShown = true;
    }

    /** Sets the position. */
    public void a(LatLng position) {
        this.position = position;
    }

    /** Sets the icon. */
    public void a(a_2 icon) {
        this.icon = icon;
    }

    /** Sets the rotation in degrees. */
    public void a(float rotation) {
        this.rotation = rotation;
    }
}
