// Stand-in for Google Maps' model.Polyline: a line on the stand-in GoogleMap; getPoints is test-facing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;

    /** Made by GoogleMap.addPolyline (stand-in wiring, not an app-facing call). */
    public Polyline(PolylineOptions options) {
        points = Collections.unmodifiableList(new ArrayList<>(options.points));
    }

    /** Test-facing: the points, in the order added. */
    public List<LatLng> getPoints() {
        return points;
    }
}
