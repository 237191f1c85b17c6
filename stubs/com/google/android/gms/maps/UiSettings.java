/* Stand-in for Google Play services' map settings (see SupportMapFragment). */
package com.google.android.gms.maps;

public final class UiSettings {

    public boolean zoomControlsEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
