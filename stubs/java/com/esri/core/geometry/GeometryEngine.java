// Stand-in for the ArcGIS Runtime 10.x class GeometryEngine: projection between WGS 84 and Web Mercator, geometry JSON and shape bytes.
package com.esri.core.geometry;

import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;

import com.esri.core.internal.util.JsonUtil;

public class GeometryEngine {
	/** Radius of the Web Mercator sphere: the WGS 84 semi-major axis, in metres. */
	private static final double RADIUS = 6378137.0;
	/** Latitude where Web Mercator is cut off, so the world is square. */
	private static final double MAX_LATITUDE = 85.0511287798066;

	/**
	 * Projects geometry from one spatial reference to another. WGS 84 (4326) and Web Mercator
	 * (3857, 102100, 102113, 900913) are supported, and a spatial reference to itself; any other
	 * pair, or a null argument, gives null.
	 */
	public static Geometry project(Geometry geometry, SpatialReference from, SpatialReference to) {
		if (geometry == null) {
			return null;
		}
		int f = kind(from);
		int t = kind(to);
		if (f >= 0 && t >= 0) {
			return copy(geometry, t - f);
		}
		// Any pair other than WGS 84 and Web Mercator gives null in this stub, unlike ArcGIS
		// Runtime, which projects between many more coordinate systems.
		return from != null && to != null && JsonUtil.isSameSpatialReference(from, to) ? copy(geometry, 0) : null;
	}

	/** Projects a WGS 84 longitude (x) and latitude (y) to sr. */
	public static Point project(double x, double y, SpatialReference sr) {
		return (Point) project(new Point(x, y), SpatialReference.create(4326), sr);
	}

	/** True when both geometries are of one kind with the same coordinates. */
	public static boolean equals(Geometry a, Geometry b, SpatialReference sr) {
		if (a == null || b == null) {
			return a == b;
		}
		// This stub compares the written JSON, so the same shape with its vertices in another
		// order or from another start counts as unequal. ArcGIS Runtime's equals instead tests
		// whether the two geometries are spatially equal.
		return a.getType() == b.getType() && geometryToJson(sr, a).equals(geometryToJson(sr, b));
	}

	/** Writes the geometry as service JSON (x/y, xmin..ymax, points, paths or rings). */
	public static String geometryToJson(SpatialReference sr, Geometry geometry) {
		try {
			StringWriter writer = new StringWriter();
			JsonGenerator g = JsonUtil.createGenerator(writer);
			g.writeStartObject();
			if (geometry instanceof Point) {
				writeNumber(g, "x", ((Point) geometry).getX());
				writeNumber(g, "y", ((Point) geometry).getY());
			} else if (geometry instanceof Envelope) {
				Envelope e = (Envelope) geometry;
				writeNumber(g, "xmin", e.getXMin());
				writeNumber(g, "ymin", e.getYMin());
				writeNumber(g, "xmax", e.getXMax());
				writeNumber(g, "ymax", e.getYMax());
			} else if (geometry instanceof MultiPath) {
				MultiPath mp = (MultiPath) geometry;
				g.writeArrayFieldStart(geometry instanceof Polygon ? "rings" : "paths");
				for (int i = 0; i < mp.pathStarts.size(); i++) {
					writePoints(g, mp.points.subList(mp.pathStarts.get(i), mp.pathEnd(i)));
				}
				g.writeEndArray();
			} else if (geometry instanceof MultiPoint) {
				g.writeFieldName("points");
				writePoints(g, ((MultiPoint) geometry).points);
			}
			if (sr != null) {
				g.writeObjectFieldStart("spatialReference");
				if (sr.getID() != 0) {
					g.writeNumberField("wkid", sr.getID());
				} else {
					g.writeStringField("wkt", sr.getText());
				}
				g.writeEndObject();
			}
			g.writeEndObject();
			g.close();
			return writer.toString();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads a geometry object written as service JSON; null when it holds no known geometry. */
	@SuppressWarnings("unchecked")
	public static MapGeometry jsonToGeometry(JsonParser parser) {
		try {
			if (parser.getCurrentToken() == null) {
				parser.nextToken();
			}
			Map<String, Object> m = (Map<String, Object>) JsonUtil.readValue(parser);
			Geometry geometry;
			if (m.containsKey("x")) {
				geometry = new Point(number(m.get("x")), number(m.get("y")));
			} else if (m.containsKey("xmin")) {
				geometry = new Envelope(number(m.get("xmin")), number(m.get("ymin")), number(m.get("xmax")), number(m.get("ymax")));
			} else if (m.containsKey("points")) {
				MultiPoint mp = new MultiPoint();
				addPoints(mp, (List<Object>) m.get("points"));
				geometry = mp;
			} else if (m.containsKey("rings") || m.containsKey("paths")) {
				MultiPath mp = m.containsKey("rings") ? new Polygon() : new Polyline();
				for (Object path : (List<Object>) (m.containsKey("rings") ? m.get("rings") : m.get("paths"))) {
					mp.pathStarts.add(mp.points.size());
					addPoints(mp, (List<Object>) path);
				}
				geometry = mp;
			} else {
				return null;
			}
			Map<String, Object> sr = (Map<String, Object>) m.get("spatialReference");
			SpatialReference spatialReference = null;
			if (sr != null) {
				spatialReference = sr.get("wkid") != null ? SpatialReference.create(((Number) sr.get("wkid")).intValue())
						: SpatialReference.create((String) sr.get("wkt"));
			}
			return new MapGeometry(geometry, spatialReference);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The geometry in the shapefile record layout (little-endian): null shape 0, point 1,
	 * polyline 3, polygon 5 (an envelope as its ring), multipoint 8.
	 */
	public static byte[] geometryToEsriShape(Geometry geometry) {
		if (geometry == null || geometry.isEmpty()) {
			return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array();
		}
		if (geometry instanceof Point) {
			Point p = (Point) geometry;
			return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putDouble(p.getX()).putDouble(p.getY()).array();
		}
		MultiVertexGeometry mv;
		if (geometry instanceof Envelope) {
			Envelope e = (Envelope) geometry;
			Polygon ring = new Polygon();
			ring.startPath(e.getLowerLeft());
			ring.lineTo(e.getUpperLeft());
			ring.lineTo(e.getUpperRight());
			ring.lineTo(e.getLowerRight());
			ring.closeAllPaths();
			mv = ring;
		} else {
			mv = (MultiVertexGeometry) geometry;
		}
		int parts = mv instanceof MultiPath ? ((MultiPath) mv).pathStarts.size() : 0;
		int n = mv.points.size();
		ByteBuffer b = ByteBuffer.allocate(4 + 32 + 4 + (mv instanceof MultiPath ? 4 + 4 * parts : 0) + 16 * n)
				.order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(mv instanceof Polygon ? 5 : mv instanceof Polyline ? 3 : 8);
		Envelope env = new Envelope();
		mv.queryEnvelope(env);
		b.putDouble(env.getXMin()).putDouble(env.getYMin()).putDouble(env.getXMax()).putDouble(env.getYMax());
		if (mv instanceof MultiPath) {
			b.putInt(parts).putInt(n);
			for (int start : ((MultiPath) mv).pathStarts) {
				b.putInt(start);
			}
		} else {
			b.putInt(n);
		}
		for (Point p : mv.points) {
			b.putDouble(p.getX()).putDouble(p.getY());
		}
		return b.array();
	}

	/** 0 for WGS 84, 1 for Web Mercator, -1 for anything else. */
	private static int kind(SpatialReference sr) {
		if (sr == null) {
			return -1;
		}
		switch (sr.getID()) {
		case 4326:
			return 0;
		case 3857:
		case 102100:
		case 102113:
		case 900913:
			return 1;
		default:
			return -1;
		}
	}

	/** A copy of geometry with each vertex sent to Web Mercator (dir 1), to WGS 84 (dir -1) or kept (0). */
	private static Geometry copy(Geometry geometry, int dir) {
		if (geometry instanceof Point) {
			return convert(((Point) geometry).getX(), ((Point) geometry).getY(), dir);
		}
		if (geometry instanceof Envelope) {
			Envelope e = (Envelope) geometry;
			Point ll = convert(e.getXMin(), e.getYMin(), dir);
			Point ur = convert(e.getXMax(), e.getYMax(), dir);
			return new Envelope(ll.getX(), ll.getY(), ur.getX(), ur.getY());
		}
		MultiVertexGeometry src = (MultiVertexGeometry) geometry;
		MultiVertexGeometry dst = src instanceof Polygon ? new Polygon() : src instanceof Polyline ? new Polyline() : new MultiPoint();
		for (Point p : src.points) {
			dst.points.add(convert(p.getX(), p.getY(), dir));
		}
		if (src instanceof MultiPath) {
			((MultiPath) dst).pathStarts.addAll(((MultiPath) src).pathStarts);
		}
		return dst;
	}

	private static Point convert(double x, double y, int dir) {
		if (dir > 0) {
			double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, y)));
			return new Point(RADIUS * Math.toRadians(x), RADIUS * Math.log(Math.tan(Math.PI / 4 + lat / 2)));
		}
		if (dir < 0) {
			return new Point(Math.toDegrees(x / RADIUS), Math.toDegrees(2 * Math.atan(Math.exp(y / RADIUS)) - Math.PI / 2));
		}
		return new Point(x, y);
	}

	private static void writeNumber(JsonGenerator g, String name, double value) throws java.io.IOException {
		if (Double.isNaN(value)) {
			g.writeNullField(name);
		} else {
			g.writeNumberField(name, value);
		}
	}

	private static void writePoints(JsonGenerator g, List<Point> points) throws java.io.IOException {
		g.writeStartArray();
		for (Point p : points) {
			g.writeStartArray();
			g.writeNumber(p.getX());
			g.writeNumber(p.getY());
			g.writeEndArray();
		}
		g.writeEndArray();
	}

	@SuppressWarnings("unchecked")
	private static void addPoints(MultiVertexGeometry mv, List<Object> coordinates) {
		for (Object c : coordinates) {
			List<Object> xy = (List<Object>) c;
			mv.points.add(new Point(number(xy.get(0)), number(xy.get(1))));
		}
	}

	private static double number(Object value) {
		return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
	}
}
