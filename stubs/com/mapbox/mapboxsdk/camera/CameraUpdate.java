// Stand-in for Mapbox's CameraUpdate: where the camera is asked to look.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class CameraUpdate {
    public final LatLng target;
    public final LatLngBounds bounds;
    public final double zoom;

    CameraUpdate(LatLng target, LatLngBounds bounds, double zoom) {
        this.target = target;
        this.bounds = bounds;
        this.zoom = zoom;
    }
}
