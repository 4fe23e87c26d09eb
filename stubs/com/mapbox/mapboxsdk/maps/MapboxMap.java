// Stand-in for Mapbox's MapboxMap: it keeps the annotations, camera and listeners the app gives it,
// and lets the host (a test or the start) tap the map, a marker or an info window.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapboxMap {
    private final List<Marker> markers = new ArrayList<>();
    private final List<PolygonOptions> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraUpdate camera;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        boolean onInfoWindowClick(Marker marker);
    }

    public void animateCamera(CameraUpdate update) {
        // Only stored, with no camera movement, unlike Mapbox, which moves the camera.
        camera = update;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = options.getMarker();
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public void addPolygon(PolygonOptions options) {
        polygons.add(options);
    }

    public List<PolygonOptions> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public Polyline addPolyline(PolylineOptions options) {
        // The options' points, color and width are dropped here; Mapbox draws the line from them.
        Polyline polyline = new Polyline();
        polylines.add(polyline);
        return polyline;
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
    }

    public void removeAnnotations() {
        markers.clear();
        polygons.clear();
        polylines.clear();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** The host's tap on the map at this point. */
    public void click(LatLng point) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /** The host's tap on a marker. */
    public void clickMarker(Marker marker) {
        if (markerClickListener != null) {
            // The listener's result is ignored; in Mapbox, false lets the marker's info window
            // open.
            markerClickListener.onMarkerClick(marker);
        }
    }

    /** The host's tap on a marker's info window. */
    public void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}
