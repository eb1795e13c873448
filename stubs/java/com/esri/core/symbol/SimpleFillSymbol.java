// Stand-in for the ArcGIS Runtime 10.x class SimpleFillSymbol: an area fill of a colour, with an optional outline.
package com.esri.core.symbol;

public class SimpleFillSymbol extends FillSymbol {
	private static final long serialVersionUID = 1L;

	public enum STYLE {
		SOLID, NULL
	}

	private final int color;
	private final STYLE style;
	private SimpleLineSymbol outline;

	public SimpleFillSymbol(int color) {
		this(color, STYLE.SOLID);
	}

	public SimpleFillSymbol(int color, STYLE style) {
		this.color = color;
		this.style = style;
	}

	public void setOutline(SimpleLineSymbol outline) {
		this.outline = outline;
	}

	@Override
	public String toJson() {
		return "{\"type\":\"esriSFS\",\"style\":\"esriSFS" + (this.style == STYLE.NULL ? "Null" : "Solid") + "\",\"color\":"
				+ LineSymbol.color(this.color) + (this.outline != null ? ",\"outline\":" + this.outline.toJson() : "") + "}";
	}
}
