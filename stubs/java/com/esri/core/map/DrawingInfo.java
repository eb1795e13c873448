// Stand-in for the ArcGIS Runtime 10.x class DrawingInfo: a layer's drawing information (its renderer).
package com.esri.core.map;

import java.io.Serializable;

import com.esri.core.renderer.Renderer;

public class DrawingInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private Renderer renderer;

	public DrawingInfo(Renderer renderer) {
		this.renderer = renderer;
	}

	public Renderer getRenderer() {
		return this.renderer;
	}

	public void setRenderer(Renderer renderer) {
		this.renderer = renderer;
	}
}
