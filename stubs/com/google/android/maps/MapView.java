// Stand-in for the Maps v1 MapView, not the real library: no tiles, a plain background with Web-Mercator
// projection (256-px tiles, levels 1..21), overlays drawn on top and touches handed to them.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;
    private static final int TILE = 256;
    private static final double MAX_LAT = 85.05112878;
    private static final int NORMAL_COLOR = Color.rgb(0xF2, 0xEF, 0xE9);
    private static final int SATELLITE_COLOR = Color.rgb(0x2E, 0x3B, 0x2C);

    private final List<Overlay> overlays = new ArrayList<>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new MercatorProjection();
    private final GestureDetector gestures;
    private double centerLat;
    private double centerLon;
    private int zoom = MIN_ZOOM;
    private boolean satellite;
    private boolean builtInZoomControls;
    private boolean overlayOwnsGesture;

    /**
     * No apiKey is read from attrs here, unlike the Maps v1 MapView, which refuses to build
     * without one.
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                dispatchTap((int) e.getX(), (int) e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                GeoPoint c = projection.fromPixels(Math.round(getWidth() / 2f + dx), Math.round(getHeight() / 2f + dy));
                moveTo(c.getLatitudeE6() / 1e6, c.getLongitudeE6() / 1e6);
                return true;
            }
        });
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    /** The live overlay list; drawn in order, touched from last to first. */
    public List<Overlay> getOverlays() {
        return overlays;
    }

    public int getZoomLevel() {
        return zoom;
    }

    /** Only remembered: this stand-in draws no zoom buttons. */
    public void setBuiltInZoomControls(boolean on) {
        builtInZoomControls = on;
    }

    public void setSatellite(boolean on) {
        if (satellite != on) {
            satellite = on;
            invalidate();
        }
    }

    void moveTo(double lat, double lon) {
        centerLat = Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
        centerLon = wrapLon(lon);
        mapChanged();
    }

    int zoomTo(int level) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        mapChanged();
        return zoom;
    }

    int levelForSpan(double latSpan, double lonSpan) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = getWidth() > 0 ? getWidth() : dm.widthPixels;
        int h = getHeight() > 0 ? getHeight() : dm.heightPixels;
        double top = Math.min(MAX_LAT, centerLat + latSpan / 2);
        double bottom = Math.max(-MAX_LAT, centerLat - latSpan / 2);
        for (int z = MAX_ZOOM; z > MIN_ZOOM; z--) {
            double size = worldSize(z);
            double pw = lonSpan / 360.0 * size;
            double ph = (latToY(bottom) - latToY(top)) * size;
            if (pw <= w && ph <= h) {
                return z;
            }
        }
        return MIN_ZOOM;
    }

    private void mapChanged() {
        if (getChildCount() > 0) {
            requestLayout();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Satellite mode only swaps a flat background colour here; the Maps v1 view shows
        // satellite imagery.
        canvas.drawColor(satellite ? SATELLITE_COLOR : NORMAL_COLOR);
        long when = getDrawingTime();
        boolean again = false;
        for (Overlay overlay : overlays.toArray(new Overlay[0])) {
            again |= overlay.draw(canvas, this, true, when);
            again |= overlay.draw(canvas, this, false, when);
        }
        if (again) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || !isClickable()) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            overlayOwnsGesture = false;
        }
        Overlay[] snapshot = overlays.toArray(new Overlay[0]);
        for (int i = snapshot.length - 1; i >= 0; i--) {
            if (snapshot[i].onTouchEvent(ev, this)) {
                if (!overlayOwnsGesture) {
                    overlayOwnsGesture = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    gestures.onTouchEvent(cancel);
                    cancel.recycle();
                }
                return true;
            }
        }
        if (!overlayOwnsGesture) {
            gestures.onTouchEvent(ev);
        }
        return true;
    }

    private void dispatchTap(int x, int y) {
        GeoPoint p = projection.fromPixels(x, y);
        Overlay[] snapshot = overlays.toArray(new Overlay[0]);
        for (int i = snapshot.length - 1; i >= 0; i--) {
            if (snapshot[i].onTap(p, this)) {
                return;
            }
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
        measureChildren(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point at = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.point != null) {
                projection.toPixels(lp.point, at);
            } else {
                at.set(lp.x, lp.y);
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int left = at.x;
            int top = at.y;
            int hg = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
            int vg = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
            if (hg == Gravity.CENTER_HORIZONTAL) {
                left -= w / 2;
            } else if (hg == Gravity.RIGHT) {
                left -= w;
            }
            if (vg == Gravity.CENTER_VERTICAL) {
                top -= h / 2;
            } else if (vg == Gravity.BOTTOM) {
                top -= h;
            }
            child.layout(left, top, left + w, top + h);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, LayoutParams.TOP_LEFT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height, 0, 0, LayoutParams.TOP_LEFT);
    }

    /** Places a child at a GeoPoint (moving with the map) or at a fixed view pixel, anchored by alignment. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int TOP_LEFT = Gravity.TOP | Gravity.LEFT;
        public static final int CENTER = Gravity.CENTER;
        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        public GeoPoint point;
        public int x;
        public int y;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
        }

        public LayoutParams(int width, int height, int x, int y, int alignment) {
            super(width, height);
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }
    }

    private static double worldSize(int z) {
        return (double) TILE * (1L << z);
    }

    /** Mercator y as a fraction of the world height (0 at the north edge). */
    private static double latToY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private static double yToLat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private static double wrapLon(double lon) {
        return ((lon + 180) % 360 + 360) % 360 - 180;
    }

    private final class MercatorProjection implements Projection {
        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            double size = worldSize(zoom);
            double dx = (in.getLongitudeE6() / 1e6 - centerLon) / 360.0 * size;
            if (dx > size / 2) {
                dx -= size;
            } else if (dx < -size / 2) {
                dx += size;
            }
            double dy = (latToY(in.getLatitudeE6() / 1e6) - latToY(centerLat)) * size;
            out.set((int) Math.round(getWidth() / 2.0 + dx), (int) Math.round(getHeight() / 2.0 + dy));
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double size = worldSize(zoom);
            double lon = wrapLon(centerLon + (x - getWidth() / 2.0) / size * 360.0);
            double fy = latToY(centerLat) + (y - getHeight() / 2.0) / size;
            double lat = yToLat(Math.max(0, Math.min(1, fy)));
            return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
        }
    }
}
