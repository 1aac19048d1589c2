// Stand-in for the Maps v1 Projection, not the real library: converts between GeoPoints and view pixels.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
    /** Writes the pixel into out and returns it, or returns a new Point when out is null. */
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
