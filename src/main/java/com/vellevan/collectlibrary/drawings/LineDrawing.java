package com.vellevan.collectlibrary.drawings;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * Ordered list of strokes; undo removes the most recently added one.
 */
public class LineDrawing {

	/** List of segments that comprise the drawing. */
	private final ArrayList<ColorPath> paths;

	/** Paint with which the drawing is drawn. */
	private final Paint paint;

	public LineDrawing() {
		// 20 is only the initial capacity.
		this.paths = new ArrayList<ColorPath>(20);

		this.paint = new Paint();
		this.paint.setDither(true);
		this.paint.setStrokeWidth(2.0f);
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeJoin(Paint.Join.ROUND);
		this.paint.setStrokeCap(Paint.Cap.ROUND);

	}

	public boolean isEmpty() {
		return this.paths.isEmpty();
	}

	/**
	 * Clear all the current collected lines.
	 */
	public void clearDrawing() {
		paths.clear();
	}

	/**
	 * Append a colored line path to the hand drawing.
	 * 
	 * @param path
	 *            Colored path to add.
	 */
	public void addPath(ColorPath path) {
		// Null paths are ignored.
		if (path != null) {
			paths.add(path);
		}
	}

	/**
	 * Returns null when there are no paths.
	 */
	public ColorPath removeLastPath() {
		ColorPath result = null;
		if (!paths.isEmpty()) {
			int lastIndex = this.getLastPathIndex();
			if (lastIndex != -1) {
				result = paths.get(lastIndex);
				paths.remove(lastIndex);
			}
		}
		return result;
	}

	public int getLastPathIndex() {
		return paths.size() - 1;
	}

	/**
	 * Draw the hand drawing on the canvas.
	 * 
	 * @param canvas
	 */
	public void draw(Canvas canvas) {
		for (ColorPath p : paths) {
			// All paths share one Paint. A path with width 0 or less inherits the width set by the
			// path drawn before it.
			p.draw(canvas, this.paint);
		}
	}

}
