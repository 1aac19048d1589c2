// Stand-in for the Maps v1 ItemizedOverlay, not the real library: draws one marker per item and maps taps to items.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private List<Item> items = new ArrayList<>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Sets the bounds so that the drawable's bottom centre sits on (0,0). */
    protected static Drawable boundCenterBottom(Drawable d) {
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        d.setBounds(-w / 2, -h, w - w / 2, 0);
        return d;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Rebuilds the item list from size() and createItem(int). */
    protected final void populate() {
        int n = size();
        List<Item> fresh = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            fresh.add(createItem(i));
        }
        items = fresh;
    }

    /** The first item's point, or null when there are no items. */
    public GeoPoint getCenter() {
        List<Item> current = items;
        return current.isEmpty() ? null : current.get(0).getPoint();
    }

    /** hitX and hitY are relative to the item's point on screen. */
    protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
        return marker != null && marker.getBounds().contains(hitX, hitY);
    }

    /** Called when item index is tapped; returns true when handled. */
    protected boolean onTap(int index) {
        return true;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || defaultMarker == null) {
            return;
        }
        Projection projection = mapView.getProjection();
        Point p = new Point();
        for (Item item : items) {
            projection.toPixels(item.getPoint(), p);
            canvas.save();
            canvas.translate(p.x, p.y);
            defaultMarker.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point touch = projection.toPixels(p, null);
        List<Item> current = items;
        Point at = new Point();
        for (int i = current.size() - 1; i >= 0; i--) {
            Item item = current.get(i);
            projection.toPixels(item.getPoint(), at);
            if (hitTest(item, defaultMarker, touch.x - at.x, touch.y - at.y)) {
                return onTap(i);
            }
        }
        return false;
    }
}
