/*
 * Stand-in for the maps library's BitmapDescriptor, a marker icon: holds either the bitmap drawn
 * for the marker or the drawable resource id to use. Made by BitmapDescriptorFactory.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    /** The icon bitmap, or null when the icon is a resource. */
    public final Bitmap bitmap;

    /** The drawable resource id, or 0 when the icon is a bitmap. */
    public final int resourceId;

    public BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.resourceId = 0;
    }

    public BitmapDescriptor(int resourceId) {
        this.bitmap = null;
        this.resourceId = resourceId;
    }
}
