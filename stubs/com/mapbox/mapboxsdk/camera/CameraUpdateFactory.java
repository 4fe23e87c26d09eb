// Stand-in for Mapbox's CameraUpdateFactory.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return new CameraUpdate(latLng, null, zoom);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        LatLng centre = new LatLng((bounds.southWest.getLatitude() + bounds.northEast.getLatitude()) / 2,
                (bounds.southWest.getLongitude() + bounds.northEast.getLongitude()) / 2);
        // Padding is ignored; Mapbox insets the fitted bounds by it.
        return new CameraUpdate(centre, bounds, -1);
    }
}
