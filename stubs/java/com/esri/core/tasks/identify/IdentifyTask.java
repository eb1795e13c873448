// Stand-in for the ArcGIS Runtime 10.x class IdentifyTask: sends an identify request to a map service (GET url/identify) and reads its results.
package com.esri.core.tasks.identify;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;

public class IdentifyTask {
	private static final String[] LAYER_MODES = { "top", "visible", "all" };

	private final String url;

	/** url is the map service's address (…/MapServer). */
	public IdentifyTask(String url) {
		this.url = url;
	}

	/**
	 * Identifies the features at the parameters' geometry. The service answers
	 * {"results":[{"attributes":{..},"geometry":{..}},..]}; an error answer is thrown as an
	 * EsriServiceException.
	 */
	@SuppressWarnings("unchecked")
	public IdentifyResult[] execute(IdentifyParameters params) throws Exception {
		Map<String, String> query = new LinkedHashMap<String, String>();
		query.put("f", "json");
		query.put("geometry", GeometryEngine.geometryToJson(null, params.geometry));
		// This stub labels every geometry other than an envelope or polygon as esriGeometryPoint,
		// while the ArcGIS class also sends polyline and multipoint types.
		query.put("geometryType", params.geometry instanceof Envelope ? "esriGeometryEnvelope" : params.geometry.getType() == Geometry.Type.POLYGON
				? "esriGeometryPolygon" : "esriGeometryPoint");
		if (params.spatialReference != null) {
			query.put("sr", Integer.toString(params.spatialReference.getID()));
		}
		query.put("layers", LAYER_MODES[Math.max(0, Math.min(2, params.layerMode))]);
		query.put("tolerance", Integer.toString(params.tolerance));
		if (params.mapExtent != null) {
			query.put("mapExtent", params.mapExtent.getXMin() + "," + params.mapExtent.getYMin() + "," + params.mapExtent.getXMax() + ","
					+ params.mapExtent.getYMax());
		}
		query.put("imageDisplay", params.mapWidth + "," + params.mapHeight + "," + params.dpi);
		query.put("returnGeometry", Boolean.toString(params.returnGeometry));

		JsonParser parser = JsonUtil.parserFromStream(HttpRequestHandler.openInputStream(this.url + "/identify", query, null));
		List<IdentifyResult> results = new ArrayList<IdentifyResult>();
		try {
			if (!JsonUtil.checkObjectStart(parser)) {
				throw new EsriServiceException(0, "The identify answer is not a JSON object: " + this.url);
			}
			while (parser.nextToken() == JsonToken.FIELD_NAME) {
				String name = parser.getCurrentName();
				parser.nextToken();
				if ("error".equals(name)) {
					throw EsriServiceException.fromJson(parser);
				} else if ("results".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (parser.nextToken() == JsonToken.START_OBJECT) {
						Map<String, Object> attributes = null;
						Geometry geometry = null;
						while (parser.nextToken() == JsonToken.FIELD_NAME) {
							String field = parser.getCurrentName();
							parser.nextToken();
							if ("geometry".equals(field) && parser.getCurrentToken() == JsonToken.START_OBJECT) {
								MapGeometry mg = GeometryEngine.jsonToGeometry(parser);
								geometry = mg == null ? null : mg.getGeometry();
							} else if ("attributes".equals(field)) {
								Object value = JsonUtil.readValue(parser);
								attributes = value instanceof Map ? (Map<String, Object>) value : null;
							} else {
								// This stub keeps only each result's attributes and geometry and
								// skips the rest, such as layerId, layerName and value, which the
								// ArcGIS IdentifyResult also exposes.
								parser.skipChildren();
							}
						}
						results.add(new IdentifyResult(attributes, geometry));
					}
				} else {
					parser.skipChildren();
				}
			}
		} finally {
			parser.close();
		}
		return results.toArray(new IdentifyResult[results.size()]);
	}
}
