// Stand-in for the ArcGIS Runtime 10.x class Envelope: an axis-aligned rectangle (NaN bounds when empty).
package com.esri.core.geometry;

/**
 * Keeps four bounds, NaN until set; any NaN bound makes the envelope empty. Width, height, centre
 * and corners come straight from the bounds, so reversed bounds give a negative width until
 * normalize swaps them.
 */
public class Envelope extends Geometry {
	private static final long serialVersionUID = 1L;

	private double xmin = Double.NaN;
	private double ymin = Double.NaN;
	private double xmax = Double.NaN;
	private double ymax = Double.NaN;

	public Envelope() {
	}

	public Envelope(Point center, double width, double height) {
		setCoords(center.getX() - width / 2, center.getY() - height / 2, center.getX() + width / 2, center.getY() + height / 2);
	}

	public Envelope(double xmin, double ymin, double xmax, double ymax) {
		setCoords(xmin, ymin, xmax, ymax);
	}

	void setCoords(double xmin, double ymin, double xmax, double ymax) {
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
	}

	public double getXMin() {
		return this.xmin;
	}

	public double getYMin() {
		return this.ymin;
	}

	public double getXMax() {
		return this.xmax;
	}

	public double getYMax() {
		return this.ymax;
	}

	public double getWidth() {
		return this.xmax - this.xmin;
	}

	public double getHeight() {
		return this.ymax - this.ymin;
	}

	public Point getCenter() {
		return new Point((this.xmin + this.xmax) / 2, (this.ymin + this.ymax) / 2);
	}

	public Point getLowerLeft() {
		return new Point(this.xmin, this.ymin);
	}

	public Point getLowerRight() {
		return new Point(this.xmax, this.ymin);
	}

	public Point getUpperLeft() {
		return new Point(this.xmin, this.ymax);
	}

	public Point getUpperRight() {
		return new Point(this.xmax, this.ymax);
	}

	/** True when other lies wholly inside this envelope (both non-empty). */
	public boolean contains(Envelope other) {
		return !isEmpty() && !other.isEmpty() && other.xmin >= this.xmin && other.xmax <= this.xmax
				&& other.ymin >= this.ymin && other.ymax <= this.ymax;
	}

	/** Swaps the bounds where a minimum is greater than its maximum. */
	public void normalize() {
		setCoords(Math.min(this.xmin, this.xmax), Math.min(this.ymin, this.ymax), Math.max(this.xmin, this.xmax), Math.max(this.ymin, this.ymax));
	}

	@Override
	public Type getType() {
		return Type.ENVELOPE;
	}

	@Override
	public boolean isEmpty() {
		return Double.isNaN(this.xmin) || Double.isNaN(this.ymin) || Double.isNaN(this.xmax) || Double.isNaN(this.ymax);
	}

	@Override
	public void queryEnvelope(Envelope env) {
		env.setCoords(this.xmin, this.ymin, this.xmax, this.ymax);
	}
}
