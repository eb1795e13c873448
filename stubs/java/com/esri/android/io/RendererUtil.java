// Stand-in for the ArcGIS Runtime 10.x class RendererUtil: renderer helpers.
package com.esri.android.io;

import com.esri.core.map.Field;
import com.esri.core.renderer.Renderer;

public class RendererUtil {
	/** Resolves the renderer's field names against the layer's fields; the stand-in renderers name no fields, so nothing changes. */
	public static void applyFields(Renderer renderer, Field[] fields) {
	}
}
