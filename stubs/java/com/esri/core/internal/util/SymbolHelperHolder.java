// Stand-in for the ArcGIS Runtime 10.x class SymbolHelperHolder: holds the process-wide SymbolHelper.
package com.esri.core.internal.util;

import com.esri.core.symbol.SymbolHelper;

public class SymbolHelperHolder {
	private static SymbolHelper helper;

	public static void set(SymbolHelper symbolHelper) {
		helper = symbolHelper;
	}
}
