// Stand-in for Mapbox's Polyline: a line the map shows until it is removed.
package com.mapbox.mapboxsdk.annotations;

public class Polyline {
}
