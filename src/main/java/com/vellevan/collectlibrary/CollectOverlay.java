/*
 * Keeps the markers of a Google Maps ItemizedOverlay in a list, wrapping each added OverlayItem in
 * OverlayItemEZ so that lookups match by title alone. Each change to the list is followed by
 * populate(), which makes the overlay read size() and createItem() again before it draws.
 */
package com.vellevan.collectlibrary;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class CollectOverlay extends ItemizedOverlay {
	private ArrayList<OverlayItemEZ> mOverlays = new ArrayList<OverlayItemEZ>();

	public CollectOverlay(Drawable defaultMarker){
		// boundCenterBottom puts the bottom centre of the marker image on its GeoPoint. Calling
		// populate() on the still-empty list sets the overlay up with zero items.
		super(boundCenterBottom(defaultMarker));
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	public boolean contains(OverlayItem overlay) {
		if (mOverlays.indexOf(new OverlayItemEZ(overlay)) != -1)
			return true;
		else
			return false;
	}
	
	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(new OverlayItemEZ(overlay));
		populate();
	}
	
	public void UpdateOverlay(OverlayItem overlay) {
		// The stored copy is found by title. Only a change of latitude or longitude (E6
		// microdegrees) removes it and re-adds the item at the end, so a new snippet alone is not
		// applied.
		int iRet = mOverlays.indexOf(new OverlayItemEZ(overlay)); 
		// remove if changed
		OverlayItemEZ listItem = mOverlays.get(iRet);

		if (listItem.getPoint().getLatitudeE6() != overlay.getPoint().getLatitudeE6() || listItem.getPoint().getLongitudeE6() != overlay.getPoint().getLongitudeE6() ) {
			mOverlays.remove(listItem);
			addOverlay(overlay);
		}
	}
	
	public void clear() {
		mOverlays.clear();
		populate();
	}

	class OverlayItemEZ extends OverlayItem {
		public OverlayItemEZ(GeoPoint point, String title, String snippet) {
			super(point, title, snippet);
		}
		
		public OverlayItemEZ(OverlayItem item) {
			super(item.getPoint(), item.getTitle(), item.getSnippet());
		}

		/**
		 * Two wrappers are equal when their titles match, including both being null, whatever
		 * their points or snippets; hashCode hashes the same title to stay consistent.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			OverlayItem user = (OverlayItem) obj;
			boolean equal = true;
			if (getTitle() != null ? !getTitle().equals(user.getTitle()) : user.getTitle() != null)
				equal = false;
			return equal;
		}

		@Override
		public int hashCode() {
			int result = getTitle() != null ? getTitle().hashCode() : 0;
			return result;
		}

	};

}
