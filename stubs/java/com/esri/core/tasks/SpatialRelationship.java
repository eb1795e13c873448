// Stand-in for the ArcGIS Runtime 10.x enum SpatialRelationship: how a query geometry must relate to features.
package com.esri.core.tasks;

public enum SpatialRelationship {
	INTERSECTS
}
