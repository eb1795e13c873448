// Stand-in for the ArcGIS Runtime 10.x class Callout: the map's own callout, which is shown or hidden.
package com.esri.android.map;

public class Callout {
	private boolean showing;

	Callout() {
	}

	public boolean isShowing() {
		return this.showing;
	}

	public void show() {
		this.showing = true;
	}

	public void hide() {
		this.showing = false;
	}
}
