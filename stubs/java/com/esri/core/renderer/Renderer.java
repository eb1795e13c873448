// Stand-in for the ArcGIS Runtime 10.x interface Renderer: chooses the symbols a layer draws with.
package com.esri.core.renderer;

import java.io.Serializable;

public interface Renderer extends Serializable {
}
