// Stand-in for the Maps v1 Overlay, not the real library: a layer that MapView draws and hands touches to.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {
    public Overlay() {
    }

    /** Called twice per frame: first with shadow true, then with shadow false. */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Returns true to be drawn again right away. */
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        draw(canvas, mapView, shadow);
        return false;
    }

    /** Returns true to consume the event; overlays are asked from last to first. */
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }

    /** Called for a tap the overlays did not consume; returns true when handled. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
