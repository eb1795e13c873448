// Stand-in for the ArcGIS Runtime 10.x class CalloutStyle: a callout's look (its background colour).
package com.esri.android.map;

public class CalloutStyle {
	private final int backgroundColor;

	CalloutStyle(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public int getBackgroundColor() {
		return this.backgroundColor;
	}
}
