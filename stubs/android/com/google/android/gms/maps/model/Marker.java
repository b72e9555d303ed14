// Stand-in for Google Maps' model.Marker: a marker on the stand-in GoogleMap. Only the members this
// app calls, plus getPosition (test-facing). Its info window comes from the map's InfoWindowAdapter.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker (stand-in wiring, not an app-facing call). */
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public String getTitle() {
        return title;
    }

    /** Test-facing: where the marker was put. */
    public LatLng getPosition() {
        return position;
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }

    /** Opens this marker's info window (does nothing once the marker is off the map, e.g. after clear()). */
    public void showInfoWindow() {
        map.showInfoWindow(this);
    }
}
