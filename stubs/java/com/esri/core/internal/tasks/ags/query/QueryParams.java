// Stand-in for the ArcGIS Runtime 10.x class QueryParams: the parameters of a feature service query request.
package com.esri.core.internal.tasks.ags.query;

import java.util.HashMap;
import java.util.Map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.map.TimeExtent;
import com.esri.core.tasks.SpatialRelationship;

/**
 * Turns the set fields into the query request map; any geometry query always sends
 * esriSpatialRelIntersects, whatever was passed to setSpatialRelationship, while the library's
 * query parameters send the chosen relation.
 */
public class QueryParams extends TaskParameters {
	private static final long serialVersionUID = 1L;

	private Geometry geometry;
	private SpatialReference inSpatialReference;
	private SpatialReference outSpatialReference;
	/** INTERSECTS, the only relation there is here. */
	private SpatialRelationship spatialRelationship;
	private String where;
	private String text;
	private String[] outFields;
	private long[] objectIds;
	private boolean returnGeometry = true;
	private boolean returnIdsOnly;
	private double maxAllowableOffset;
	private TimeExtent timeExtent;

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public void setInSpatialReference(SpatialReference sr) {
		this.inSpatialReference = sr;
	}

	public void setOutSpatialReference(SpatialReference sr) {
		this.outSpatialReference = sr;
	}

	public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
		this.spatialRelationship = spatialRelationship;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setOutFields(String[] outFields) {
		this.outFields = outFields;
	}

	public void setObjectIds(long[] objectIds) {
		this.objectIds = objectIds;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	public void setReturnIdsOnly(boolean returnIdsOnly) {
		this.returnIdsOnly = returnIdsOnly;
	}

	public void setMaxAllowableOffset(double maxAllowableOffset) {
		this.maxAllowableOffset = maxAllowableOffset;
	}

	/** Time extents carry no instants in the stand-in, so they add no parameter. */
	public void setTimeExtent(TimeExtent timeExtent) {
		this.timeExtent = timeExtent;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "json");
		params.put("where", this.where == null ? "1=1" : this.where);
		if (this.text != null) {
			params.put("text", this.text);
		}
		if (this.geometry != null) {
			params.put("geometry", GeometryEngine.geometryToJson(null, this.geometry));
			params.put("geometryType", geometryType(this.geometry.getType()));
			params.put("spatialRel", "esriSpatialRelIntersects");
		}
		if (this.inSpatialReference != null) {
			params.put("inSR", Integer.toString(this.inSpatialReference.getID()));
		}
		if (this.outSpatialReference != null) {
			params.put("outSR", Integer.toString(this.outSpatialReference.getID()));
		}
		if (this.outFields != null) {
			params.put("outFields", join(this.outFields));
		}
		if (this.objectIds != null) {
			StringBuilder ids = new StringBuilder();
			for (long id : this.objectIds) {
				ids.append(ids.length() > 0 ? "," : "").append(id);
			}
			params.put("objectIds", ids.toString());
		}
		params.put("returnGeometry", Boolean.toString(this.returnGeometry));
		params.put("returnIdsOnly", Boolean.toString(this.returnIdsOnly));
		if (this.maxAllowableOffset > 0) {
			params.put("maxAllowableOffset", Double.toString(this.maxAllowableOffset));
		}
		return params;
	}

	private static String geometryType(Geometry.Type type) {
		switch (type) {
		case POINT:
			return "esriGeometryPoint";
		case MULTIPOINT:
			return "esriGeometryMultipoint";
		case POLYLINE:
			return "esriGeometryPolyline";
		case POLYGON:
			return "esriGeometryPolygon";
		default:
			return "esriGeometryEnvelope";
		}
	}

	private static String join(String[] values) {
		StringBuilder s = new StringBuilder();
		for (String v : values) {
			s.append(s.length() > 0 ? "," : "").append(v);
		}
		return s.toString();
	}

	@Override
	public boolean validate() {
		return this.where != null || this.text != null || this.geometry != null || this.objectIds != null;
	}
}
