/*
 * Stand-in for the maps library's map object (handed out by MapView.a(callback)). It draws nothing;
 * it keeps what the app puts on it: the markers added with a(options), in order, and the camera
 * position set by b(update) (move) or a(update) (animate).
 */
package c.b.a.b.h;

import com.google.android.gms.maps.model.LatLng;

import c.b.a.b.h.g.f;
import c.b.a.b.h.g.g;

import java.util.ArrayList;
import java.util.List;

public class b_2 {

    /** Markers in the order they were added. */
    public final List<f> markers = new ArrayList<f>();

    /** Camera target; null until the first camera update. */
    public LatLng cameraTarget;

    public float cameraZoom;

    /** Whether the last camera update was animated (a) rather than a move (b). */
    public boolean cameraAnimated;

    /** Adds a marker made from the options and returns it. */
    public f a(g options) {
        f marker = new f(options);
        markers.add(marker);
        return marker;
    }

    /** Moves the camera. */
    public void b(a_2 update) {
        applyCamera(update);
        cameraAnimated = false;
    }

    /** Animates the camera. */
    public void a(a_2 update) {
        applyCamera(update);
        cameraAnimated = true;
    }

    private void applyCamera(a_2 update) {
        cameraTarget = update.target;
        if (!Float.isNaN(update.zoom)) {
            cameraZoom = update.zoom;
        }
    }
}
