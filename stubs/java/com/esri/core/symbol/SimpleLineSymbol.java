// Stand-in for the ArcGIS Runtime 10.x class SimpleLineSymbol: a solid line of a colour and width.
package com.esri.core.symbol;

public class SimpleLineSymbol extends LineSymbol {
	private static final long serialVersionUID = 1L;

	private final int color;
	private final float width;

	public SimpleLineSymbol(int color, float width) {
		this.color = color;
		this.width = width;
	}

	@Override
	public String toJson() {
		return "{\"type\":\"esriSLS\",\"style\":\"esriSLSSolid\",\"color\":" + color(this.color) + ",\"width\":" + this.width + "}";
	}
}
