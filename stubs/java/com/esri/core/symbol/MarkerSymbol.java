// Stand-in for the ArcGIS Runtime 10.x class MarkerSymbol: the base of point symbols.
package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtil;

public abstract class MarkerSymbol implements Symbol {
	private static final long serialVersionUID = 1L;

	/** Reads an esriSMS or esriPMS symbol. */
	public static MarkerSymbol fromJson(String json) throws Exception {
		return (MarkerSymbol) JsonUtil.parseSymbol(JsonUtil.createParser(json));
	}

	public abstract String toJson();
}
