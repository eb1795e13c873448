// Stand-in for the ArcGIS Runtime 10.x interface Feature: something with attribute values.
package com.esri.core.map;

public interface Feature {
	Object getAttributeValue(String name);
}
