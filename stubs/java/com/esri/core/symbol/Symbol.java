// Stand-in for the ArcGIS Runtime 10.x interface Symbol: a drawing symbol that writes itself as service JSON.
package com.esri.core.symbol;

import java.io.Serializable;

public interface Symbol extends Serializable {
	String toJson();
}
