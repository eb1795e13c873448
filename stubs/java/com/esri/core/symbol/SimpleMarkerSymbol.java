// Stand-in for the ArcGIS Runtime 10.x class SimpleMarkerSymbol: a point marker of a colour, size and shape.
package com.esri.core.symbol;

public class SimpleMarkerSymbol extends MarkerSymbol {
	private static final long serialVersionUID = 1L;

	public enum STYLE {
		CIRCLE, SQUARE
	}

	private final int color;
	private final int size;
	private final STYLE style;

	public SimpleMarkerSymbol(int color, int size, STYLE style) {
		this.color = color;
		this.size = size;
		this.style = style;
	}

	@Override
	public String toJson() {
		String name = this.style.name();
		return "{\"type\":\"esriSMS\",\"style\":\"esriSMS" + name.charAt(0) + name.substring(1).toLowerCase() + "\",\"color\":"
				+ LineSymbol.color(this.color) + ",\"size\":" + this.size + "}";
	}
}
