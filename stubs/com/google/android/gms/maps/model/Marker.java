/* Stand-in for Google Play services' map marker (see SupportMapFragment). */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    public final LatLng position;
    public final float hue;
    private final List<Marker> map;

    public Marker(List<Marker> map, LatLng position, float hue) {
        this.map = map;
        this.position = position;
        this.hue = hue;
    }

    public void remove() {
        map.remove(this);
    }
}
