/* Stand-in for Google Play services' marker icon (see SupportMapFragment): a marker of one hue. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
