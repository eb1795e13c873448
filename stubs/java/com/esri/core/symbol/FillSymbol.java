// Stand-in for the ArcGIS Runtime 10.x class FillSymbol: the base of area symbols.
package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtil;

public abstract class FillSymbol implements Symbol {
	private static final long serialVersionUID = 1L;

	/** Reads an esriSFS symbol. */
	public static FillSymbol fromJson(String json) throws Exception {
		return (FillSymbol) JsonUtil.parseSymbol(JsonUtil.createParser(json));
	}

	public abstract String toJson();
}
