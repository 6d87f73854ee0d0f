/*
 * Stand-in for the maps library's map-ready callback: MapView.a(callback) calls a(map) on the main
 * thread once the map can be used.
 */
package c.b.a.b.h;

public interface d_2 {

    void a(b_2 map);
}
