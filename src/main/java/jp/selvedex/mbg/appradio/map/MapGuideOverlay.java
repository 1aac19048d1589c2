/*
 * Holds the guidance marker items in mItems and shows them through ItemizedOverlay, which reads
 * them back via size() and createItem; every change to the list is followed by populate() so the
 * layer picks it up.
 */
package jp.selvedex.mbg.appradio.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/** Map layer with the guidance marker on the point of the current step. */
public class MapGuideOverlay extends ItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> mItems = new ArrayList<OverlayItem>();

	public MapGuideOverlay(Drawable marker, MapView mapView, Context context) {
		// boundCenterBottom puts the marker's bottom centre on each item's point.
		super(boundCenterBottom(marker));
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mItems.get(i);
	}

	@Override
	public int size() {
		return mItems.size();
	}

	public void addOverlay(OverlayItem item) {
		mItems.add(item);
		populate();
	}

	public void clearOverlay() {
		mItems.clear();
		populate();
	}
}
