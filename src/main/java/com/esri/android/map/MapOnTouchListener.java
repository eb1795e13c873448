/*
 * Connects a MapView's touches to map navigation: onTouch passes each event to a
 * MapGestureDetector built with this object as its listener, and the callbacks turn drags,
 * pinches, taps, flings and long presses into calls on the map view. Pinch callbacks share the
 * previous span, angle and pointer positions, so onPinchPointersDown must run first to seed them.
 * Each pinch is classified once, on its first move where a pointer travels far enough, which
 * decides whether a rotation delta goes with the scale factor. A long press chooses how later
 * drags behave: moving the map view with edge panning near the screen borders, or dragging the
 * callout.
 */
package com.esri.android.map;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;

public class MapOnTouchListener implements View.OnTouchListener,
		MapGestureDetector.OnGestureListener {

	/**
	 * Display size in pixels, compared with touch coordinates to detect the screen edges while
	 * dragging.
	 */
	private float screenHeight;
	private float screenWidth;

	final MapGestureDetector gestureDetector;
	final MapView mapView;

	/**
	 * each pinch point can move like 4-5 pixles within the tolerance area
	 */
	public static int SENSITIVITY_TOLERANCE_INPIXEL = 5;
	/**
	 * expected angle noise while zooming centered at the line which new line
	 * will be compared.
	 */
	public static int PINCH_ZOOM_TOLERANECE_INDEGREE = 60;

	public MapOnTouchListener(Context context, MapView mapView) {
		gestureDetector = new MapGestureDetector(context, this);
		this.mapView = mapView;
		readScreenMetrics(context);
	}

	private void readScreenMetrics(Context context) {
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		screenHeight = wm.getDefaultDisplay().getHeight();
		screenWidth = wm.getDefaultDisplay().getWidth();
		// The field initializer has already run, so on extra-high density displays edgeMargin
		// becomes 140 px instead of 70.
		if(metrics.densityDpi==DisplayMetrics.DENSITY_XHIGH)
		{
			edgeMargin = 2*edgeMargin;
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		return this.gestureDetector.onTouchEvent(event);
	}

	/**
	 * NaN means no span baseline; scaleRatio then returns 1.
	 */
	private float previousSpan = Float.NaN;
	private float secondPointerPrevX;
	private float secondPointerPrevY;
	private double previousAngle = Double.NaN;
	private boolean calloutDragging;
	private boolean calloutWasShowing = false;

	/**
	 * Set at most once per pinch by isPinchGesture and reset in onPinchPointersDown; until set,
	 * moves change no map state.
	 */
	private boolean pinchClassified = false;
	private boolean pinchRotating = false;

	private float firstPointerPrevX = Float.NaN;
	private float firstPointerPrevY = Float.NaN;
	/**
	 * Radians, used only to seed currentAngle in degrees.
	 */
	private double startAngle = Double.NaN;
	/**
	 * Degrees of the line between the pointers while the pinch is unclassified; isPinchGesture
	 * folds negative values into 0 to 180.
	 */
	double currentAngle;

	private boolean mapPanning = false;

	public boolean onDragPointerMove(MotionEvent from, MotionEvent to) {
		mapView.a(true);
		if (mapView.s & mapPanning) {
			this.mapView.c(to.getX(), to.getY());
			if (mapView.t) {
				Point mapCenter = mapView.getCenter();
				Envelope ext = new Envelope();
				mapView.getExtent().queryEnvelope(ext);
				double awayFromWestEast = 0;
				double awayFromNorthSouth = 0;
				// The edge step is 1/150 of the visible extent, so an extent 15000 units wide
				// moves 100 units per move event.
				double MapEdgePanDistanceX = ext.getWidth() / edgePanDivisor;
				double MapEdgePanDistanceY = ext.getHeight() / edgePanDivisor;
				
				
				// Screen y grows downward while map y grows northward, so the bottom edge gives a
				// negative y step and the top a positive one.
				if (screenWidth
						- to.getX() < edgeMargin)// get the margin close to
														// the right edge
					awayFromWestEast = MapEdgePanDistanceX;
				else if (to.getX() < edgeMargin)
					awayFromWestEast = -MapEdgePanDistanceX;

				if (screenHeight
						- to.getY() < edgeMargin)// get the margin close to
														// the bottom edge
					awayFromNorthSouth = -MapEdgePanDistanceY;
				else if (to.getY() < edgeMargin)
					awayFromNorthSouth = MapEdgePanDistanceY;

				// The center shifts once per move event near an edge, so panning continues only
				// while move events keep arriving.
				if (awayFromWestEast != 0 || awayFromNorthSouth != 0)
					mapView.centerAt(
							new Point(awayFromWestEast + mapCenter.getX(),
									awayFromNorthSouth + mapCenter.getY()),
							false);
			}
		} else {
			if (this.calloutDragging) {
				CalloutPopupWindow.onDragPointerMove(mapView, to);
			} else
				this.mapView.a(from.getX(), from.getY(),
						to.getX(), to.getY(), false);
		}

		return true;
	}

	public boolean onDragPointerUp(MotionEvent from, MotionEvent to) {
		mapView.a(false);
		if (mapView.s && mapPanning) {
			this.mapView.b();
			mapPanning = false;
		} else {
			if (this.calloutDragging) {
				CalloutPopupWindow.onDragPointerUp(mapView, to);
				this.calloutDragging = false;
			} else
				this.mapView.a(from.getX(), from.getY(),
						to.getX(), to.getY(), true);
		}

		return true;
	}

	public boolean onPinchPointersDown(MotionEvent event) {
		// The callout is hidden for the pinch, and calloutWasShowing lets onPinchPointersUp show
		// it again.
		if (this.mapView.getCallout().isShowing()) {
			this.mapView.getCallout().hide();
			this.calloutWasShowing = true;
		}
		float x0 = event.getX(0);
		float y0 = event.getY(0);
		float x1 = event.getX(1);
		float y1 = event.getY(1);
		this.mapView.a(x0, y0, x1, y1);
		this.mapView.a(true);

		previousSpan = Float.NaN;
		previousAngle = Double.NaN;

		firstPointerPrevX = event.getX(0);
		firstPointerPrevY = event.getY(0);
		secondPointerPrevX = event.getX(1);
		secondPointerPrevY = event.getY(1);

		// For pointers at (0,0) and (100,100), atan2 gives pi/4, which is 45 degrees.
		startAngle = Math.atan2(secondPointerPrevY - firstPointerPrevY,
				secondPointerPrevX - firstPointerPrevX);
		pinchClassified = false;

		currentAngle = Math.toDegrees(startAngle);
		previousAngle = currentAngle;
		previousSpan = (float) (Math.sqrt((secondPointerPrevY - firstPointerPrevY)
				* (secondPointerPrevY - firstPointerPrevY)
				+ (secondPointerPrevX - firstPointerPrevX)
				* (secondPointerPrevX - firstPointerPrevX)));

		return true;
	}

	public boolean onPinchPointersMove(MotionEvent event) {
		float x0 = event.getX(0);// new pointer1 pos
		float y0 = event.getY(0);
		float x1 = event.getX(1);// new pointer2 pos
		float y1 = event.getY(1);

		// Classification compares the new positions with the previous ones, so it must run before
		// they are overwritten below.
		if (!pinchClassified)
			pinchRotating = isPinchGesture(x0, y0, x1, y1);

		firstPointerPrevX = x0;
		firstPointerPrevY = y0;
		secondPointerPrevX = x1;// new pointer2 pos is now prev pos2
		secondPointerPrevY = y1;

		// While unclassified, angle and span are refreshed on every move, so the first applied
		// factor is relative to the last unclassified move.
		if (pinchClassified)// pinchRotating || pinchZooming
		{
			double rotationDelta = 0;
			float factor = 0;
			// Rotation is computed only when isPinchGesture returned false; otherwise 0 is passed.
			if (!pinchRotating)
				rotationDelta = rotationDelta(x0, y0, x1, y1);
			// scaleRatio also stores the new span, so each factor is relative to the previous
			// move; a span going from 200 to 220 gives 1.1.
			factor = scaleRatio(x0, y0, x1, y1);
			this.mapView.a(x0, y0,
					x1, y1, factor, rotationDelta, !pinchRotating);
		} else {
			this.currentAngle = Math.toDegrees(Math.atan2(secondPointerPrevY
					- firstPointerPrevY, secondPointerPrevX
					- firstPointerPrevX));
			previousAngle = currentAngle;
			this.previousSpan = (float) (Math.sqrt((secondPointerPrevY - firstPointerPrevY)
					* (secondPointerPrevY - firstPointerPrevY)
					+ (secondPointerPrevX - firstPointerPrevX)
					* (secondPointerPrevX - firstPointerPrevX)));
		}

		return true;
	}

	public boolean onPinchPointersUp(MotionEvent event) {
		mapView.a(false);
		float x0 = event.getX(0);
		float y0 = event.getY(0);
		float x1 = event.getX(1);
		float y1 = event.getY(1);
		// The final factor uses the lift event's first two pointers against the last stored span.
		float factor = scaleRatio(x0, y0, x1, y1);
		this.mapView.a(x0, y0, x1, y1,
				factor);
		// Clearing the baselines keeps a later pinch from scaling against this one's span.
		previousSpan = Float.NaN;
		previousAngle = Double.NaN;
		// callout
		CalloutPopupWindow.a(mapView);
		if (this.calloutWasShowing) {
			this.mapView.getCallout().show();
			this.calloutWasShowing = false;
		}
		// pan
		if (mapView.s) {
			this.mapView.b();
			mapPanning = false;
		}

		return true;
	}

	/**
	 * Returns true when the movement runs along the line between the pointers, within 60 degrees
	 * of currentAngle, and false otherwise. With currentAngle 0, a still first pointer and a
	 * second pointer moving (0,10) give 90 degrees, which fails every branch and returns false.
	 */
	private boolean isPinchGesture(float x0, float y0, float x1, float y1) {
		boolean pinchRotating = false;
		int pointer1PinchMovement = (int) Math.sqrt((y0 - firstPointerPrevY)
				* (y0 - firstPointerPrevY) + (x0 - firstPointerPrevX)
				* (x0 - firstPointerPrevX));
		int pointer2PinchMovement = (int) Math.sqrt((y1 - secondPointerPrevY)
				* (y1 - secondPointerPrevY) + (x1 - secondPointerPrevX)
				* (x1 - secondPointerPrevX));

		// The int cast truncates, so 4.9 px counts as 4; when both pointers move less than 5 px
		// the pinch stays unclassified.
		if (pointer1PinchMovement < SENSITIVITY_TOLERANCE_INPIXEL
				&& pointer2PinchMovement < SENSITIVITY_TOLERANCE_INPIXEL)
			return pinchRotating;

		double pointer1AngleDegreesRad = Math.toDegrees(Math
				.atan2(y0 - firstPointerPrevY,
						x0 - firstPointerPrevX));
		// Only negative angles are folded, so -90 becomes 90 while 180 stays 180.
		if (pointer1AngleDegreesRad < 0)
			pointer1AngleDegreesRad = 180 + pointer1AngleDegreesRad;
		double pointer2AngleDegreesRad = Math.toDegrees(Math
				.atan2(y1 - secondPointerPrevY, x1
						- secondPointerPrevX));
		if (pointer2AngleDegreesRad < 0)
			pointer2AngleDegreesRad = 180 + pointer2AngleDegreesRad;

		if (currentAngle < 0)
			this.currentAngle = 180 + this.currentAngle;

		if (pointer1PinchMovement == 0
				&& Math.abs(pointer2AngleDegreesRad - currentAngle) < PINCH_ZOOM_TOLERANECE_INDEGREE)
		{
			pinchClassified = true;
			pinchRotating = true;
		}
		else if (pointer2PinchMovement == 0
				&& Math.abs(pointer1AngleDegreesRad - currentAngle) < PINCH_ZOOM_TOLERANECE_INDEGREE)
		{
			pinchClassified = true;
			pinchRotating = true;
		}
		else if (Math.abs(pointer2AngleDegreesRad - currentAngle) < PINCH_ZOOM_TOLERANECE_INDEGREE
				&& Math.abs(pointer1AngleDegreesRad - currentAngle) < PINCH_ZOOM_TOLERANECE_INDEGREE) {
			pinchClassified = true;
			pinchRotating = true;
		}
		else{
			pinchClassified = true;
			pinchRotating = false;
		}

		return pinchRotating;
	}
	private int edgeMargin = 70;
	private int edgePanDivisor = 150;

	/**
	 * Returns the previous angle minus the current one in degrees; 30 then 40 gives -10, and the
	 * first call after a reset gives 0.
	 */
	private double rotationDelta(float x0, float y0, float x1, float y1) {
		double currentAngle;
		currentAngle = Math.toDegrees(Math.atan2(y1
				- y0, x1 - x0));// The angle computed with atan2 is between -Pi and Pi
		double delta;
		if (Double.isNaN(previousAngle)) {
			delta = 0;
		} else {
			delta = previousAngle - currentAngle;
		}
		previousAngle = currentAngle;
		return delta;
	}

	/**
	 * Without a previous span the factor is 1; the new span is stored either way.
	 */
	private float scaleRatio(float x0, float y0, float x1, float y1) {
		float dx = Math.abs(x1 - x0);
		float dy = Math.abs(y1 - y0);
		float span = (float) Math.sqrt(dx * dx + dy * dy);
		float factor = 1;
		if (!Float.isNaN(previousSpan)) {
			factor = span / previousSpan;
		}
		previousSpan = span;
		return factor;
	}

	public boolean onDoubleTap(MotionEvent point) {
		mapView.a(false);
		this.mapView.a(point.getX(), point.getY());
		return true;
	}

	/**
	 * A two-finger tap zooms out once.
	 */
	public void onMultiPointersSingleTap(MotionEvent event) {
		mapView.a(false);
		mapView.zoomout();
	}

	/**
	 * The long press is offered first to mapView.x; only if that object is null or returns false
	 * does it set up either drag handling through mapView.s or callout dragging.
	 */
	public void onLongPress(MotionEvent point) {
		this.calloutDragging = false;

		// check data layer first
		if (this.mapView.x != null
				&& this.mapView.x.onLongPress(point.getX(),
						point.getY())) {

		} else {
			if (mapView.s) {// pan mode
				mapPanning = true;
				this.mapView.c(point.getX(),
						point.getY());
			} else// callout dragging mode
			{
				if (CalloutPopupWindow.onLongPress(point))
					this.calloutDragging = true;
			}
		}
	}

	/**
	 * Returns true whatever mapView.z reports, so single taps are always marked handled.
	 */
	public boolean onSingleTap(MotionEvent point) {
		if (this.mapView.z != null
				&& this.mapView.z.onSingleTap(point.getX(),
						point.getY())) {
		}
		return true;
	}

	public boolean onFling(MotionEvent from, MotionEvent to, float velocityX,
			float velocityY) {
		this.mapView.a(false);
		this.mapView.a(from, to, velocityX, velocityY,
				true);
		return true;
	}
}
