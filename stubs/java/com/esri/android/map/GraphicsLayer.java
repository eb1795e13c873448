// Stand-in for the ArcGIS Runtime 10.x class GraphicsLayer: a layer that keeps graphics by id, with their visibility and selection.
package com.esri.android.map;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiVertexGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.Renderer;

public class GraphicsLayer extends Layer {
	public enum RenderingMode {
		DYNAMIC, STATIC
	}

	protected RenderingMode renderingMode = RenderingMode.DYNAMIC;

	private final Map<Integer, Graphic> graphics = new LinkedHashMap<Integer, Graphic>();
	private final Set<Integer> hidden = new HashSet<Integer>();
	private final Set<Integer> selected = new HashSet<Integer>();
	private Renderer renderer;

	/** A graphics layer, initialized at once. */
	public GraphicsLayer() {
		this(true);
		initLayer();
	}

	protected GraphicsLayer(boolean initLayer) {
		super(initLayer);
	}

	/** Adds the graphic; its id is the graphic's uid. */
	public synchronized int addGraphic(Graphic graphic) {
		this.graphics.put(graphic.getUid(), graphic);
		return graphic.getUid();
	}

	public synchronized int[] addGraphics(Graphic[] graphics) {
		int[] ids = new int[graphics.length];
		for (int i = 0; i < graphics.length; i++) {
			ids[i] = addGraphic(graphics[i]);
		}
		return ids;
	}

	/** Replaces the graphics under ids, which keep their ids. */
	public synchronized void updateGraphics(int[] ids, Graphic[] graphics) {
		for (int i = 0; i < ids.length && i < graphics.length; i++) {
			if (this.graphics.containsKey(ids[i])) {
				this.graphics.put(ids[i], graphics[i]);
			}
		}
	}

	public synchronized Graphic getGraphic(int id) {
		return this.graphics.get(id);
	}

	public synchronized int getNumberOfGraphics() {
		return this.graphics.size();
	}

	public synchronized int[] getGraphicIDs() {
		return toArray(new ArrayList<Integer>(this.graphics.keySet()));
	}

	/**
	 * The visible graphics with a vertex within tolerance pixels of the screen point (x, y),
	 * nearest first; empty when the layer is in no loaded map.
	 */
	public synchronized int[] getGraphicIDs(float x, float y, int tolerance) {
		final Map<Integer, Double> distances = new LinkedHashMap<Integer, Double>();
		if (this.map != null && this.map.isLoaded()) {
			for (Map.Entry<Integer, Graphic> e : this.graphics.entrySet()) {
				// Only vertices are measured here. A tap inside a polygon, or on a line away from
				// its vertices, finds nothing in this stub, unlike ArcGIS, which hit-tests the
				// drawn graphic.
				double d = screenDistance(e.getValue().getGeometry(), x, y);
				if (!this.hidden.contains(e.getKey()) && d <= tolerance) {
					distances.put(e.getKey(), d);
				}
			}
		}
		List<Integer> ids = new ArrayList<Integer>(distances.keySet());
		java.util.Collections.sort(ids, new java.util.Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return Double.compare(distances.get(a), distances.get(b));
			}
		});
		return toArray(ids);
	}

	private double screenDistance(Geometry geometry, float x, float y) {
		double best = Double.POSITIVE_INFINITY;
		if (geometry instanceof Point) {
			best = distance(this.map.toScreenPoint((Point) geometry), x, y);
		} else if (geometry instanceof MultiVertexGeometry) {
			MultiVertexGeometry mv = (MultiVertexGeometry) geometry;
			for (int i = 0; i < mv.getPointCount(); i++) {
				best = Math.min(best, distance(this.map.toScreenPoint(mv.getPoint(i)), x, y));
			}
		}
		return best;
	}

	private static double distance(Point screen, float x, float y) {
		return screen == null ? Double.POSITIVE_INFINITY : Math.hypot(screen.getX() - x, screen.getY() - y);
	}

	/** The integer values of a field of each graphic, in the order of getGraphicIDs; -1 where there is none. */
	protected synchronized int[] getGraphicOIDs(String field) {
		int[] oids = new int[this.graphics.size()];
		int i = 0;
		for (Graphic g : this.graphics.values()) {
			Object v = g.getAttributeValue(field);
			oids[i++] = v instanceof Number ? ((Number) v).intValue() : -1;
		}
		return oids;
	}

	public synchronized void removeGraphic(int id) {
		this.graphics.remove(id);
		this.hidden.remove(id);
		this.selected.remove(id);
	}

	public synchronized void removeGraphics(int[] ids) {
		for (int id : ids) {
			removeGraphic(id);
		}
	}

	public synchronized void removeAll() {
		this.graphics.clear();
		this.hidden.clear();
		this.selected.clear();
	}

	public synchronized void setGraphicVisible(int id, boolean visible) {
		if (visible) {
			this.hidden.remove(id);
		} else if (this.graphics.containsKey(id)) {
			this.hidden.add(id);
		}
	}

	public synchronized void setSelectedGraphics(int[] ids, boolean selected) {
		for (int id : ids) {
			if (!selected) {
				this.selected.remove(id);
			} else if (this.graphics.containsKey(id)) {
				this.selected.add(id);
			}
		}
	}

	public synchronized int[] getSelectionIDs() {
		return toArray(new ArrayList<Integer>(this.selected));
	}

	public synchronized void clearSelection() {
		this.selected.clear();
	}

	public Renderer getRenderer() {
		return this.renderer;
	}

	public void setRenderer(Renderer renderer) {
		// The renderer is only stored and never draws anything in this stub, whereas ArcGIS uses
		// it to symbolize the layer's graphics.
		this.renderer = renderer;
	}

	private static int[] toArray(List<Integer> values) {
		int[] result = new int[values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = values.get(i);
		}
		return result;
	}
}
