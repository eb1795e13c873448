// Stand-in for the ArcGIS Runtime 10.x class Point: a point holding its x and y (NaN when empty).
package com.esri.core.geometry;

public class Point extends Geometry {
	private static final long serialVersionUID = 1L;

	private double x;
	private double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return this.x;
	}

	public double getY() {
		return this.y;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public Geometry copy() {
		return new Point(this.x, this.y);
	}

	@Override
	public Type getType() {
		return Type.POINT;
	}

	@Override
	public boolean isEmpty() {
		return Double.isNaN(this.x) || Double.isNaN(this.y);
	}

	@Override
	public void queryEnvelope(Envelope env) {
		env.setCoords(this.x, this.y, this.x, this.y);
	}
}
