package com.vellevan.collectlibrary.drawings.brush;

import android.graphics.Path;

/**
 * 
 * This class implements a smooth brush. This class utilizes quadratic Bezier
 * curves.
 * 
 */
public class SmoothBrush extends Brush {
	
	/**
	 * Last touch point. The next mouseMove uses it as the control point, and mouseUp draws a
	 * straight line to it. It holds a meaningful value only after mouseDown.
	 */
	private float mX, mY;

	/**
	 * 
	 * MouseDown is meant to inform the Brush of an event where a cursor has
	 * been placed on a hard surface. The coordinates are saved to used for the
	 * first point in the Path.
	 * 
	 */
	public void mouseDown(Path mPath, float touchX, float touchY) {
		/*
		 * Reset the path in the case of previous paths that have been created.
		 * If we do not reset the path, the old Paths are going to render.
		 */
		mPath.reset();
		// Create the first point of the path
		mPath.moveTo(touchX, touchY);

		// Save these endpoints for the next Bezier curve
		mX = touchX;
		mY = touchY;
	}

	/**
	 * 
	 * mouseMove will inform the class that the cursor has moved location on the
	 * screen. A user will typically place his/her finger on the screen and move
	 * it trailing a cursor along a path. The coordinates are saved as they move
	 * along the figner's path.
	 * 
	 */
	public void mouseMove(Path mPath, float touchX, float touchY) {
	    if (mPath != null) {
	        // Curves to the midpoint between the previous and current touch, with the previous
	        // touch as control point, so segments join smoothly. For example, previous (0,0) and
	        // touch (10,4) give quadTo(0,0,5,2).
	        mPath.quadTo(mX, mY, (mX + touchX) / 2, (mY + touchY) / 2);
	        mX = touchX;
	        mY = touchY;
	    }
	}

	/**
	 * mouseUp will inform the class of an event when the user takes his/her
	 * finger off the screen.
	 */
	public void mouseUp(Path mPath, float touchX, float touchY) {
		// Finish the path at the last saved point
		mPath.lineTo(mX, mY);

		mX = touchX;
		mY = touchY;

	}
}
