/* Stand-in for Google Play services' marker options (see SupportMapFragment). */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    public LatLng position;
    public float hue = BitmapDescriptorFactory.HUE_RED;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        hue = icon.hue;
        return this;
    }
}
