// Stand-in for the ArcGIS Runtime 10.x class LayerServiceInfo: a feature layer's description as its service gives it in JSON.
package com.esri.core.ags;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.OwnershipBasedAccessControlForFeatures;
import com.esri.core.map.TimeInfo;
import com.esri.core.renderer.ClassBreaksRenderer;
import com.esri.core.renderer.Renderer;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.renderer.UniqueValueRenderer;
import com.esri.core.symbol.Symbol;

public class LayerServiceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The layer's JSON values other than its extent and drawing info. */
	private final Map<String, Object> json = new LinkedHashMap<String, Object>();
	private MapGeometry extent;
	private DrawingInfo drawingInfo;
	private String capabilities;
	private double minScale;
	private double maxScale;
	private FeatureType[] subTypes;
	private List<FeatureTemplate> templates;

	public static LayerServiceInfo fromJson(JsonParser parser) throws Exception {
		return fromJson(parser, null);
	}

	/**
	 * Reads a layer description, on top of base when given. A service error answer is thrown as
	 * an EsriServiceException.
	 */
	public static LayerServiceInfo fromJson(JsonParser parser, LayerServiceInfo base) throws Exception {
		LayerServiceInfo info = new LayerServiceInfo();
		if (base != null) {
			info.json.putAll(base.json);
			info.extent = base.extent;
			info.drawingInfo = base.drawingInfo;
		}
		if (JsonUtil.checkObjectStart(parser)) {
			while (parser.nextToken() == JsonToken.FIELD_NAME) {
				String name = parser.getCurrentName();
				parser.nextToken();
				if ("error".equals(name)) {
					throw EsriServiceException.fromJson(parser);
				} else if ("extent".equals(name)) {
					info.extent = GeometryEngine.jsonToGeometry(parser);
				} else if ("drawingInfo".equals(name)) {
					info.drawingInfo = readDrawingInfo(parser);
				} else {
					info.json.put(name, JsonUtil.readValue(parser));
				}
			}
		}
		info.capabilities = info.text("capabilities");
		info.minScale = info.number("minScale");
		info.maxScale = info.number("maxScale");
		return info;
	}

	/** Reads {"renderer":{"type":..,"symbol":..,"label":..,"description":..}}; only simple renderers keep their symbol. */
	private static DrawingInfo readDrawingInfo(JsonParser parser) throws Exception {
		Renderer renderer = null;
		while (parser.nextToken() == JsonToken.FIELD_NAME) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("renderer".equals(name) && parser.getCurrentToken() == JsonToken.START_OBJECT) {
				String type = null, label = null, description = null;
				Symbol symbol = null;
				while (parser.nextToken() == JsonToken.FIELD_NAME) {
					String field = parser.getCurrentName();
					parser.nextToken();
					if ("symbol".equals(field)) {
						symbol = JsonUtil.parseSymbol(parser);
					} else {
						Object value = JsonUtil.readValue(parser);
						type = "type".equals(field) ? String.valueOf(value) : type;
						label = "label".equals(field) ? String.valueOf(value) : label;
						description = "description".equals(field) ? String.valueOf(value) : description;
					}
				}
				// Unique value and class breaks renderers are created empty, with none of their
				// values, breaks or symbols, and any other renderer type gives null; the library
				// reads these renderers in full from the JSON.
				renderer = "simple".equals(type) ? new SimpleRenderer(symbol, label, description) : "uniqueValue".equals(type) ? new UniqueValueRenderer()
						: "classBreaks".equals(type) ? new ClassBreaksRenderer() : null;
			} else {
				// Every drawingInfo member other than the renderer, such as transparency, is
				// skipped here, whereas the library keeps it in the DrawingInfo.
				parser.skipChildren();
			}
		}
		return new DrawingInfo(renderer);
	}

	private String text(String name) {
		return this.json.get(name) == null ? null : this.json.get(name).toString();
	}

	private double number(String name) {
		return this.json.get(name) instanceof Number ? ((Number) this.json.get(name)).doubleValue() : 0;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> object(String name) {
		return this.json.get(name) instanceof Map ? (Map<String, Object>) this.json.get(name) : null;
	}

	public String getName() {
		return text("name");
	}

	public String getType() {
		return text("type");
	}

	public String getVersion() {
		return text("currentVersion");
	}

	public String getDisplayField() {
		return text("displayField");
	}

	public String getObjectIdField() {
		return text("objectIdField");
	}

	public String getGlobalIdField() {
		return text("globalIdField");
	}

	public String getTypeIdField() {
		return text("typeIdField");
	}

	public String getDefinitionExpression() {
		return text("definitionExpression");
	}

	public boolean isHasAttachments() {
		return Boolean.TRUE.equals(this.json.get("hasAttachments"));
	}

	/** True unless the service says false. */
	public boolean isAllowGeometryUpdates() {
		return !Boolean.FALSE.equals(this.json.get("allowGeometryUpdates"));
	}

	/** esriGeometryPoint, esriGeometryPolyline or esriGeometryPolygon; null for any other. */
	public Geometry.Type getGeometryType() {
		String type = text("geometryType");
		// A multipoint layer (esriGeometryMultipoint) gives null in this stub, whereas the library
		// maps it to MULTIPOINT.
		return "esriGeometryPoint".equals(type) ? Geometry.Type.POINT : "esriGeometryPolyline".equals(type) ? Geometry.Type.POLYLINE
				: "esriGeometryPolygon".equals(type) ? Geometry.Type.POLYGON : null;
	}

	@SuppressWarnings("unchecked")
	public Field[] getFields() {
		List<Field> fields = new ArrayList<Field>();
		if (this.json.get("fields") instanceof List) {
			for (Object f : (List<Object>) this.json.get("fields")) {
				Map<String, Object> m = (Map<String, Object>) f;
				// Each field keeps only its name and alias here; the library's fields also carry
				// the type, length and other properties given in the JSON.
				fields.add(new Field((String) m.get("name"), (String) m.get("alias")));
			}
		}
		return fields.toArray(new Field[fields.size()]);
	}

	public Field getField(String name) {
		for (Field f : getFields()) {
			if (f.getName() != null && f.getName().equals(name)) {
				return f;
			}
		}
		return null;
	}

	public EditFieldsInfo getEditFieldsInfo() {
		Map<String, Object> m = object("editFieldsInfo");
		return m == null ? null : new EditFieldsInfo((String) m.get("creationDateField"), (String) m.get("creatorField"),
				(String) m.get("editDateField"), (String) m.get("editorField"));
	}

	public OwnershipBasedAccessControlForFeatures getOwnershipBasedAccessControlForFeatures() {
		Map<String, Object> m = object("ownershipBasedAccessControlForFeatures");
		return m == null ? null : new OwnershipBasedAccessControlForFeatures(Boolean.TRUE.equals(m.get("allowOthersToUpdate")),
				Boolean.TRUE.equals(m.get("allowOthersToDelete")));
	}

	/** Time information is not read, so layers are not time aware. */
	public TimeInfo getTimeInfo() {
		return null;
	}

	public MapGeometry getExtent() {
		return this.extent;
	}

	public void setExtent(MapGeometry extent) {
		this.extent = extent;
	}

	public DrawingInfo getDrawingInfo() {
		return this.drawingInfo;
	}

	public void setDrawingInfo(DrawingInfo drawingInfo) {
		this.drawingInfo = drawingInfo;
	}

	public LayerServiceCapabilities getCapabilities() {
		return this.capabilities == null ? null : new LayerServiceCapabilities(this.capabilities);
	}

	public void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
	}

	public double getMinScale() {
		return this.minScale;
	}

	public void setMinScale(double minScale) {
		this.minScale = minScale;
	}

	public double getMaxScale() {
		return this.maxScale;
	}

	public void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}

	/** Subtypes are not read from the service; they are what setSubTypes gave. */
	public FeatureType[] getSubTypes() {
		return this.subTypes;
	}

	public void setSubTypes(FeatureType[] subTypes) {
		this.subTypes = subTypes;
	}

	public FeatureType getSubType(String id) {
		if (this.subTypes != null) {
			for (FeatureType t : this.subTypes) {
				if (t.getId() != null && t.getId().equals(id)) {
					return t;
				}
			}
		}
		return null;
	}

	public List<FeatureTemplate> getTemplates() {
		// Templates are never read from the service's JSON in this stub, so this stays null until
		// setTemplates is called, unlike the library, which fills it from the layer's templates.
		return this.templates;
	}

	public void setTemplates(List<FeatureTemplate> templates) {
		this.templates = templates;
	}
}
