// Stand-in for the ArcGIS Runtime 10.x class GroupLayer: a layer made of sublayers.
package com.esri.android.map;

import java.util.ArrayList;
import java.util.List;

public class GroupLayer extends Layer {
	/** The sublayers; the stand-in's group layers read none from their sources. */
	protected final List<Layer> layers = new ArrayList<Layer>();

	public GroupLayer(boolean initLayer) {
		super(initLayer);
	}

	public Layer[] getLayers() {
		return this.layers.toArray(new Layer[this.layers.size()]);
	}
}
