package com.vellevan.collectlibrary.drawings.brush;

import android.graphics.Path;

/**
 * 
 * Base implementation of the IBrush interface. The interface informs a
 * class of the cursor's events such as MouseDown, MouseMove, and MouseUp. These
 * events can be used to determine how the cursor modifies the Path. A Path is
 * used in the DrawingView class. A Path describes a series of movements
 * (straight lines and curves) that are to be used to render content in a
 * DrawingView. This class ignores all events; subclasses override them to
 * implement different types of Brushes (ie. basic brush or spray can)
 * 
 */
public class Brush implements IBrush {

	/**
	 * Holds no state and every event is a no-op, so a Brush leaves the Path untouched. Subclasses
	 * override only the events they need, and the Path is owned by the caller.
	 */
	public Brush()	{	}

	/**
	 * 
	 * MouseDown is meant to inform the Brush of an event where a cursor has
	 * been placed on a hard surface. Does nothing in the base brush.
	 * 
	 */

	public void mouseDown(Path mPath, float touchX, float touchY) {

	}

	
	/**
	 * 
	 * mouseMove will inform the class that the cursor has moved location on the
	 * screen. Does nothing in the base brush.
	 * 
	 */
	public void mouseMove(Path mPath, float touchX, float touchY) {

	}

	/**
	 * mouseUp will inform the class of an event when the user takes his/her
	 * finger off the screen. Does nothing in the base brush.
	 */
	public void mouseUp(Path mPath, float touchX, float touchY) {

	}
	

	

}
