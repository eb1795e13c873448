// Stand-in for the ArcGIS Runtime 10.x class RequestOptions: options for a service information request.
package com.esri.core.internal.tasks.ags;

public class RequestOptions {
	boolean useAdvancedSymbols;

	public void setUseAdvancedSymbols(boolean useAdvancedSymbols) {
		this.useAdvancedSymbols = useAdvancedSymbols;
	}
}
