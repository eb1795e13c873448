package com.vellevan.collectlibrary.drawings;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A path with an associated color.
 */
public class ColorPath extends Path {

	/**
	 * Stores the color that this path should be drawn with.
	 */
	private int pathColor;
	/**
	 * Zero or less leaves the paint's stroke width unchanged in draw.
	 */
	private int strokeWidth;

	/**
	 * Constructor.
	 * 
	 * @param color
	 *            The color to render the path with.
	 */
	public ColorPath(int color, int strokeWidth) {
		pathColor = color;
		this.strokeWidth = strokeWidth;
	}

	/**
	 * Set the drawing color.
	 * 
	 * @param color
	 */
	public void setPathColor(int color) {
		this.pathColor = color;
	}

	/**
	 * Set the stroke width
	 * 
	 * @param strokeWidth
	 */
	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	/**
	 * Accepts the source path to duplicate.
	 * 
	 * @param src
	 */
	public ColorPath(Path src) {
		// Color and stroke width stay 0 here; createCopy sets the color afterwards.
		super(src);
	}

	/**
	 * Draws the path with the objects paint.
	 * 
	 * @param c
	 *            Canvas reference.
	 * @param p
	 *            parent Paint reference.
	 */
	public void draw(Canvas c, Paint p) {
		// Changes the caller's Paint, so this color and width remain for later draws with that
		// Paint.
		p.setColor(pathColor);
		if (strokeWidth > 0) {
			p.setStrokeWidth(strokeWidth);
		}
		c.drawPath(this, p);
	}

	/**
	 * Return a copy of this colored path.
	 * 
	 * @return Copy of colored path.
	 */
	public ColorPath createCopy() {
		// The copy gets the color but not the stroke width, which stays 0.
		ColorPath clone = new ColorPath(this);
		clone.pathColor = this.pathColor;
		return clone;
	}
}
