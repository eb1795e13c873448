// Stand-in for the ArcGIS Runtime 10.x class ApplyEditsParams: the adds, updates and deletes of an applyEdits request.
package com.esri.core.internal.tasks.ags;

import java.util.HashMap;
import java.util.Map;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.Graphic;

public class ApplyEditsParams extends TaskParameters {
	private static final long serialVersionUID = 1L;

	public Graphic[] adds;
	public Graphic[] updates;
	public int[] deleteIds;
	public boolean allowGeometryUpdates;

	@Override
	public Map<String, String> generateRequestParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "json");
		if (this.adds != null) {
			params.put("adds", features(this.adds, true));
		}
		if (this.updates != null) {
			params.put("updates", features(this.updates, this.allowGeometryUpdates));
		}
		if (this.deleteIds != null) {
			StringBuilder ids = new StringBuilder();
			for (int id : this.deleteIds) {
				ids.append(ids.length() > 0 ? "," : "").append(id);
			}
			params.put("deletes", ids.toString());
		}
		return params;
	}

	private String features(Graphic[] graphics, boolean withGeometry) {
		StringBuilder json = new StringBuilder("[");
		for (Graphic g : graphics) {
			json.append(json.length() > 1 ? "," : "").append("{\"attributes\":").append(JsonUtil.attributesToJson(g.getAttributes()));
			if (withGeometry && g.getGeometry() != null) {
				json.append(",\"geometry\":").append(GeometryEngine.geometryToJson(this.spatialReference, g.getGeometry()));
			}
			json.append('}');
		}
		return json.append(']').toString();
	}

	@Override
	public boolean validate() {
		return this.adds != null || this.updates != null || this.deleteIds != null;
	}
}
