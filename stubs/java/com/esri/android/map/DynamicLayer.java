// Stand-in for the ArcGIS Runtime 10.x class DynamicLayer: the base of layers whose images a service draws on request.
package com.esri.android.map;

public abstract class DynamicLayer extends Layer {
	/** Cap on render pixels per inch when native-resolution rendering is off. */
	static float maxRenderPixelsPerInch = 192;

	public DynamicLayer(boolean initLayer) {
		super(initLayer);
	}
}
