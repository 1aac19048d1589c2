// Stand-in for the Maps v1 MapController, not the real library: moves and zooms its MapView at once (no animation).
package com.google.android.maps;

public final class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.moveTo(point.getLatitudeE6() / 1e6, point.getLongitudeE6() / 1e6);
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    /** Clamps to levels 1..21 and returns the level set. */
    public int setZoom(int zoomLevel) {
        return mapView.zoomTo(zoomLevel);
    }

    public boolean zoomIn() {
        int before = mapView.getZoomLevel();
        return mapView.zoomTo(before + 1) != before;
    }

    public boolean zoomOut() {
        int before = mapView.getZoomLevel();
        return mapView.zoomTo(before - 1) != before;
    }

    /** Picks the closest level at which the spans (microdegrees) around the current centre fit the view. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.zoomTo(mapView.levelForSpan(latSpanE6 / 1e6, lonSpanE6 / 1e6));
    }
}
