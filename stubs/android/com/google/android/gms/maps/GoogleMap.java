// Stand-in for Google Maps' GoogleMap: draws nothing; it records what the app puts on the map
// (markers, polylines, camera, map type, traffic flag, the open info window) so a run or a test
// can read it back. Only the members this app calls, plus the few getters marked "test-facing".
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private LatLng cameraTarget;
    private float cameraZoom;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindowView;
    /** The fragment's view; the open info window's View is shown in it. */
    private FrameLayout container;

    GoogleMap() {
    }

    void attachView(FrameLayout view) {
        removeInfoWindowView();
        container = view;
        if (infoWindowView != null && container != null) {
            addInfoWindowView();
        }
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    /** Removes every marker and polyline and closes the info window; camera, type and traffic stay. */
    public void clear() {
        markers.clear();
        polylines.clear();
        closeInfoWindow();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        // Zoom kept as given; Google Maps clamps it to its zoom range.
        cameraZoom = update.zoom;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * Wiring for Marker.showInfoWindow (not an app-facing call): asks the adapter for the window
     * (getInfoWindow, then getInfoContents if that gives null), remembers the marker and the View,
     * and shows the View in the map fragment's view. One info window is open at a time.
     */
    public void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        closeInfoWindow();
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        // No adapter, or two null answers, still marks the marker open, unlike Google Maps, which
        // shows its default window.
        infoWindowMarker = marker;
        infoWindowView = view;
        if (container != null && view != null) {
            addInfoWindowView();
        }
    }

    private void closeInfoWindow() {
        removeInfoWindowView();
        infoWindowMarker = null;
        infoWindowView = null;
    }

    private void addInfoWindowView() {
        ViewGroup parent = (ViewGroup) infoWindowView.getParent();
        if (parent != null) {
            parent.removeView(infoWindowView);
        }
        // A live View here; Google Maps shows the window as a still image, so its inner views get
        // no touches.
        container.addView(infoWindowView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private void removeInfoWindowView() {
        if (container != null && infoWindowView != null && infoWindowView.getParent() == container) {
            container.removeView(infoWindowView);
        }
    }

    /** Test-facing: the markers now on the map, in the order added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** Test-facing: the polylines now on the map, in the order added. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    /** Test-facing: the last moveCamera target, or null if the camera was never moved. */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    /** Test-facing: the last moveCamera zoom (0 if the camera was never moved). */
    public float getCameraZoom() {
        return cameraZoom;
    }

    /** Test-facing (and used by Marker.isInfoWindowShown): the marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** Test-facing: the View the InfoWindowAdapter gave for the open info window, or null. */
    public View getInfoWindowView() {
        return infoWindowView;
    }
}
