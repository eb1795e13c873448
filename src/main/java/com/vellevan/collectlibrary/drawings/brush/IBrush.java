package com.vellevan.collectlibrary.drawings.brush;

import android.graphics.Path;

/**
 * 
 * This interface defines an implemented brush a Brush. The interface informs a
 * class of the cursor's events such as MouseDown, MouseMove, and MouseUp. These
 * events can be used to determine how the cursor modifies the Path. A Path is
 * used in the DrawingView class. A Path describes a series of movements
 * (straight lines and curves) that are to be used to render content in a
 * DrawingView. The Brush interface can be utilized to implement different types
 * of Brushes (ie. basic brush or spray can)
 * 
 */
public interface IBrush {
	

	/**
	 * 
	 * MouseDown is meant to inform the Brush of an event where a cursor has
	 * been placed on a hard surface. The coordinates are saved to used for the
	 * first point in the Path.
	 * 
	 */
	public void mouseDown(Path mPath, float touchX, float touchY);
	
	/**
	 * 
	 * mouseMove will inform the class that the cursor has moved location on the
	 * screen. A user will typically place his/her finger on the screen and move
	 * it trailing a cursor along a path. The coordinates are saved as they move
	 * along the figner's path.
	 * 
	 */
	public void mouseMove(Path mPath, float touchX, float touchY);
	
	
	/**
	 * mouseUp will inform the class of an event when the user takes his/her
	 * finger off the screen.
	 */
	public void mouseUp(Path m_Path, float touchX, float touchY);
}
