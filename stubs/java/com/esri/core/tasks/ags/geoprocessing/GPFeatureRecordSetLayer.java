// Stand-in for the ArcGIS Runtime 10.x class GPFeatureRecordSetLayer: a geoprocessing feature set parameter, written as JSON.
package com.esri.core.tasks.ags.geoprocessing;

import java.util.ArrayList;
import java.util.List;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.Graphic;

/**
 * Collects graphics and writes them as feature set JSON; a POINT type gives esriGeometryPoint, and
 * an unset type is written as esriGeometryPolygon.
 */
public class GPFeatureRecordSetLayer {
	private Geometry.Type geometryType;
	private final List<Graphic> graphics = new ArrayList<Graphic>();

	public void setGeometryType(Geometry.Type geometryType) {
		this.geometryType = geometryType;
	}

	public void addGraphic(Graphic graphic) {
		this.graphics.add(graphic);
	}

	/** {"geometryType":..,"features":[{"geometry":..,"attributes":..}]}. */
	public String generateValueParams() {
		StringBuilder json = new StringBuilder("{\"geometryType\":\"esriGeometry");
		String type = this.geometryType == null ? "Polygon" : this.geometryType.name();
		json.append(type.charAt(0)).append(type.substring(1).toLowerCase()).append("\",\"features\":[");
		for (int i = 0; i < this.graphics.size(); i++) {
			Graphic g = this.graphics.get(i);
			json.append(i > 0 ? "," : "").append("{\"geometry\":").append(GeometryEngine.geometryToJson(null, g.getGeometry()))
					.append(",\"attributes\":").append(JsonUtil.attributesToJson(g.getAttributes())).append('}');
		}
		return json.append("]}").toString();
	}
}
