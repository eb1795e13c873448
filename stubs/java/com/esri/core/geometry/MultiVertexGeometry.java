// Stand-in for the ArcGIS Runtime 10.x class MultiVertexGeometry: a geometry holding a list of vertices.
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiVertexGeometry extends Geometry {
	private static final long serialVersionUID = 1L;

	final List<Point> points = new ArrayList<Point>();

	public Point getPoint(int index) {
		Point p = this.points.get(index);
		return new Point(p.getX(), p.getY());
	}

	public int getPointCount() {
		return this.points.size();
	}

	@Override
	public boolean isEmpty() {
		return this.points.isEmpty();
	}

	@Override
	public void queryEnvelope(Envelope env) {
		double xmin = Double.NaN, ymin = Double.NaN, xmax = Double.NaN, ymax = Double.NaN;
		for (Point p : this.points) {
			xmin = Double.isNaN(xmin) ? p.getX() : Math.min(xmin, p.getX());
			ymin = Double.isNaN(ymin) ? p.getY() : Math.min(ymin, p.getY());
			xmax = Double.isNaN(xmax) ? p.getX() : Math.max(xmax, p.getX());
			ymax = Double.isNaN(ymax) ? p.getY() : Math.max(ymax, p.getY());
		}
		env.setCoords(xmin, ymin, xmax, ymax);
	}
}
