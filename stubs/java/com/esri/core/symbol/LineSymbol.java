// Stand-in for the ArcGIS Runtime 10.x class LineSymbol: the base of line symbols.
package com.esri.core.symbol;

public abstract class LineSymbol implements Symbol {
	private static final long serialVersionUID = 1L;

	/** An ARGB colour as the service's [r, g, b, a] array. */
	static String color(int argb) {
		return "[" + ((argb >> 16) & 0xff) + "," + ((argb >> 8) & 0xff) + "," + (argb & 0xff) + "," + ((argb >>> 24) & 0xff) + "]";
	}
}
