// Stand-in for the ArcGIS Runtime 10.x class JsonUtil: Jackson parsers and generators, and reading of service JSON values.
package com.esri.core.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;

public class JsonUtil {
	private static final JsonFactory FACTORY = new JsonFactory();

	public static JsonGenerator createGenerator(Writer writer) throws IOException {
		return FACTORY.createJsonGenerator(writer);
	}

	public static JsonParser createParser(String json) throws Exception {
		return FACTORY.createJsonParser(json);
	}

	public static JsonParser parserFromString(String json) throws Exception {
		return FACTORY.createJsonParser(json);
	}

	public static JsonParser parserFromStream(InputStream in) throws Exception {
		return FACTORY.createJsonParser(in);
	}

	/** Moves a fresh parser onto its first token; true when that token starts an object. */
	public static boolean checkObjectStart(JsonParser parser) throws Exception {
		if (parser.getCurrentToken() == null) {
			parser.nextToken();
		}
		return parser.getCurrentToken() == JsonToken.START_OBJECT;
	}

	/**
	 * Reads the value at the parser (moving a fresh parser onto it first) as a Map (objects, in
	 * order), List, String, Number, Boolean or null, leaving the parser on its last token.
	 */
	public static Object readValue(JsonParser parser) throws IOException {
		JsonToken token = parser.getCurrentToken() == null ? parser.nextToken() : parser.getCurrentToken();
		if (token == JsonToken.START_OBJECT) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			while (parser.nextToken() == JsonToken.FIELD_NAME) {
				String name = parser.getCurrentName();
				parser.nextToken();
				map.put(name, readValue(parser));
			}
			return map;
		}
		if (token == JsonToken.START_ARRAY) {
			List<Object> list = new ArrayList<Object>();
			while (parser.nextToken() != JsonToken.END_ARRAY) {
				list.add(readValue(parser));
			}
			return list;
		}
		if (token == JsonToken.VALUE_STRING) {
			return parser.getText();
		}
		if (token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_NUMBER_FLOAT) {
			return parser.getNumberValue();
		}
		if (token == JsonToken.VALUE_TRUE || token == JsonToken.VALUE_FALSE) {
			return parser.getBooleanValue();
		}
		return null;
	}

	/** Writes attributes as a JSON object: numbers, booleans and null as they are, anything else as text. */
	public static String attributesToJson(Map<String, Object> attributes) {
		try {
			StringWriter writer = new StringWriter();
			JsonGenerator g = createGenerator(writer);
			g.writeStartObject();
			if (attributes != null) {
				for (Map.Entry<String, Object> e : attributes.entrySet()) {
					Object v = e.getValue();
					g.writeFieldName(e.getKey());
					if (v == null) {
						g.writeNull();
					} else if (v instanceof Number) {
						g.writeNumber(v.toString());
					} else if (v instanceof Boolean) {
						g.writeBoolean((Boolean) v);
					} else {
						g.writeString(v.toString());
					}
				}
			}
			g.writeEndObject();
			g.close();
			return writer.toString();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads a symbol object (esriSMS, esriSLS, esriSFS, esriPMS); null for any other type. */
	@SuppressWarnings("unchecked")
	public static Symbol parseSymbol(JsonParser parser) throws Exception {
		return symbol((Map<String, Object>) readValue(parser));
	}

	@SuppressWarnings("unchecked")
	private static Symbol symbol(Map<String, Object> m) {
		if (m == null) {
			return null;
		}
		String type = (String) m.get("type");
		String style = m.get("style") instanceof String ? ((String) m.get("style")).replaceFirst("^esriS[MLF]S", "").toUpperCase() : "";
		if ("esriSMS".equals(type)) {
			SimpleMarkerSymbol.STYLE s = SimpleMarkerSymbol.STYLE.CIRCLE;
			for (SimpleMarkerSymbol.STYLE candidate : SimpleMarkerSymbol.STYLE.values()) {
				if (candidate.name().equals(style)) {
					s = candidate;
				}
			}
			// The marker's angle, offsets and outline in the JSON are not read here, though the
			// library keeps them on a simple marker symbol.
			return new SimpleMarkerSymbol(color(m.get("color")), number(m.get("size")).intValue(), s);
		}
		if ("esriSLS".equals(type)) {
			return new SimpleLineSymbol(color(m.get("color")), number(m.get("width")).floatValue());
		}
		if ("esriSFS".equals(type)) {
			SimpleFillSymbol fill = new SimpleFillSymbol(color(m.get("color")),
					"NULL".equals(style) ? SimpleFillSymbol.STYLE.NULL : SimpleFillSymbol.STYLE.SOLID);
			Symbol outline = m.get("outline") instanceof Map ? symbol((Map<String, Object>) m.get("outline")) : null;
			if (outline instanceof SimpleLineSymbol) {
				fill.setOutline((SimpleLineSymbol) outline);
			}
			return fill;
		}
		if ("esriPMS".equals(type) && m.get("imageData") != null) {
			byte[] image = Base64.decode((String) m.get("imageData"), Base64.DEFAULT);
			return new PictureMarkerSymbol(new BitmapDrawable(Resources.getSystem(), BitmapFactory.decodeByteArray(image, 0, image.length)));
		}
		// Other symbol types, such as text symbols (esriTS), give null in this stub, while the
		// library reads them too.
		return null;
	}

	/** Same id, and for ids of 0 the same well-known text. */
	public static boolean isSameSpatialReference(SpatialReference a, SpatialReference b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.getID() == b.getID() && (a.getID() != 0 || (a.getText() == null ? b.getText() == null : a.getText().equals(b.getText())));
	}

	public static FeatureTemplate.DRAWING_TOOL toDrawingTool(Geometry.Type type) {
		if (type == Geometry.Type.POINT) {
			return FeatureTemplate.DRAWING_TOOL.POINT;
		}
		if (type == Geometry.Type.POLYLINE) {
			return FeatureTemplate.DRAWING_TOOL.LINE;
		}
		if (type == Geometry.Type.POLYGON) {
			return FeatureTemplate.DRAWING_TOOL.POLYGON;
		}
		return FeatureTemplate.DRAWING_TOOL.NONE;
	}

	/** A colour array [r, g, b, a] as an ARGB int; a missing colour is transparent. */
	@SuppressWarnings("unchecked")
	private static int color(Object value) {
		if (!(value instanceof List) || ((List<Object>) value).size() < 4) {
			return Color.TRANSPARENT;
		}
		List<Object> c = (List<Object>) value;
		return Color.argb(number(c.get(3)).intValue(), number(c.get(0)).intValue(), number(c.get(1)).intValue(), number(c.get(2)).intValue());
	}

	private static Number number(Object value) {
		return value instanceof Number ? (Number) value : Integer.valueOf(0);
	}
}
