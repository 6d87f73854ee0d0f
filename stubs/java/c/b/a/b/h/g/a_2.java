/*
 * Stand-in for the maps library's marker icon descriptor: holds either the bitmap drawn for the
 * marker or the drawable resource id to use. Made by the app's factory calls c.b.a.b.d.n.r.a(Bitmap)
 * and r.a(int).
 */
package c.b.a.b.h.g;

import android.graphics.Bitmap;

public final class a_2 {

    /** The icon bitmap, or null when the icon is a resource. */
    public final Bitmap bitmap;

    /** The drawable resource id, or 0 when the icon is a bitmap. */
    public final int resourceId;

    public a_2(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.resourceId = 0;
    }

    public a_2(int resourceId) {
        this.bitmap = null;
        this.resourceId = resourceId;
    }
}
