// Stand-in for the ArcGIS Runtime 10.x class MultiPath: vertices grouped into paths (polyline paths, polygon rings).
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiPath extends MultiVertexGeometry {
	private static final long serialVersionUID = 1L;

	/** Index in points of the first vertex of each path. */
	final List<Integer> pathStarts = new ArrayList<Integer>();

	public void startPath(double x, double y) {
		this.pathStarts.add(this.points.size());
		this.points.add(new Point(x, y));
	}

	public void startPath(Point point) {
		startPath(point.getX(), point.getY());
	}

	public void lineTo(double x, double y) {
		this.points.add(new Point(x, y));
	}

	public void lineTo(Point point) {
		lineTo(point.getX(), point.getY());
	}

	/** Ends each path that does not end where it starts with a copy of its start vertex. */
	public void closeAllPaths() {
		for (int i = this.pathStarts.size() - 1; i >= 0; i--) {
			int end = pathEnd(i);
			Point first = this.points.get(this.pathStarts.get(i));
			Point last = this.points.get(end - 1);
			if (first.getX() != last.getX() || first.getY() != last.getY()) {
				this.points.add(end, new Point(first.getX(), first.getY()));
				for (int j = i + 1; j < this.pathStarts.size(); j++) {
					this.pathStarts.set(j, this.pathStarts.get(j) + 1);
				}
			}
		}
	}

	/** Index after the last vertex of path i. */
	int pathEnd(int i) {
		return i + 1 < this.pathStarts.size() ? this.pathStarts.get(i + 1) : this.points.size();
	}
}
