/*
 * Turns a stream of raw touch events into map gestures and reports them to an OnGestureListener.
 * Each event is copied with MotionEvent.obtain and routed by pointer count: two or more pointers
 * go to handlePinch, which reports pinch down, move and up and two-finger taps. A single pointer
 * goes to handleSingleTouch only while no pinch is active; it reports drags and then feeds the
 * platform GestureDetector, whose callbacks arrive in the inner GestureRelay and are forwarded as
 * taps, double taps, flings and long presses. The handlers and the relay share state through
 * instance flags (pinchActive, touching, dragEnded, doubleTapPending), so events are expected in
 * order from one view.
 */
package com.esri.android.map;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.concurrent.atomic.AtomicBoolean;

public class MapGestureDetector {
	/**
	 * The event before currentEvent in a drag; it is passed as the "from" side of the drag
	 * callbacks.
	 */
	private MotionEvent previousEvent;
	
	private MotionEvent downEvent;
	private MotionEvent currentEvent;

	private int touchSlop;
	private int doubleTapTimeout;
	private int tapTimeout;

	/**
	 * Time of the previous single-pointer up; 0 means there was none, which the up branch tests
	 * with ">= 1".
	 */
	private long lastEventTime = 0;
	private long lastPressDuration = 0;

	/**
	 * Pinch baseline taken when the second pointer goes down; zero values mean there is no
	 * baseline, which the move branch checks through the center.
	 */
	private float pinchFirstX;
	private float pinchFirstY;
	private float pinchSecondX;
	private float pinchSecondY;
	private float pinchCenterX;
	private float pinchCenterY;
	private float downX;
	private float downY;

	boolean pinchActive = false;
	boolean ignoreTouch = false;
	boolean dragging = false;
	boolean touching = false;
	/**
	 * The down that began the current tap sequence; it is cleared only by a double tap, so it can
	 * be far older than the current down.
	 */
	MotionEvent firstTapEvent = null;
	boolean doubleTapPending = false;
	boolean dragEnded = false;

	final GestureRelay gestureRelay = new GestureRelay();
	final Handler handler = new Handler();
	final GestureDetector gestureDetector;
	final OnGestureListener listener;

	public MapGestureDetector(Context context, OnGestureListener listener) {
		// GestureDetector posts its timed callbacks (tap confirmation, long press) through this
		// handler, which is bound to the looper of the thread that built this object.
		gestureDetector = new GestureDetector(context, gestureRelay, handler);
		this.listener = listener;
		readDisplayConfig(context);
	}

	private void readDisplayConfig(Context context) {
		float dens = context.getResources().getDisplayMetrics().density;
		this.tapTimeout = ViewConfiguration.getTapTimeout();

		this.doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();

		// 100 dp rounded to pixels, not the platform slop; at density 2.0, 200 + 0.5 truncates to
		// 200.
		this.touchSlop = (int) ((dens * 100) + 0.5f);
	}

	public boolean onTouchEvent(MotionEvent untrustworthyEvent) {
		// The copy is what gets stored in pinchEvent and the event fields, so the stored events do
		// not depend on the caller's instance after this call returns.
		MotionEvent event = MotionEvent.obtain(untrustworthyEvent);
		boolean handled = false;
		int action = event.getAction();
		int count = event.getPointerCount();
		if (count > 1) {
			pinchActive = true;
			handled |= handlePinch(action, event);
		} else if (count == 1 && !pinchActive) {
			handled |= handleSingleTouch(action, event);
		}

		// The action is compared unmasked, so the POINTER_2 constants cover the second pointer.
		// The count still includes a lifting pointer, so pinchActive clears only on an event that
		// carries a single pointer, such as the final ACTION_UP.
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			clearPinchOnUp(count);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_POINTER_2_UP:
			touching = false;
			clearPinchOnUp(count);
			break;
		}

		return handled;
	}

	private void clearPinchOnUp(int pointerCount) {
		if (pointerCount == 1) {
			pinchActive = false;
		}
	}

	/**
	 * Multiple pointers exist - Either multi-pointer tap or pinch
	 */
	private boolean handlePinch(int action, MotionEvent event) {
		boolean handled = false;

		float firstY = event.getY(0);
		float firstX = event.getX(0);
		float secondY = event.getY(1);
		float secondX = event.getX(1);
		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_POINTER_2_UP:
			if (event.getPointerCount() > 1) {
				// pinchStarted still true means no move ever qualified as a pinch, so the lift is
				// checked as a two-finger tap: it must end within tapTimeout of the first down and
				// keep both pointers near their baseline. Otherwise the pinch is reported as
				// ended.
				if (!pinchStarted.get()) {
					handled |= listener.onPinchPointersUp(event);
				} else {
					if ((event.getEventTime() - event.getDownTime()) < this.tapTimeout) {
						float dx = pinchFirstX - firstX;
						float dy = pinchFirstY - firstY;

						float dx2 = pinchSecondX - secondX;
						float dy2 = pinchSecondY - secondY;

						// squared distances are compared with the unsquared slop here
						if (dx * dx + dy * dy < touchSlop && dx2 * dx2 + dy2 * dy2 < touchSlop) {
							listener.onMultiPointersSingleTap(event);
						}
					}
				}
				// Zeroing the center makes later moves fail the "> 0" check until a new pointer
				// down sets a baseline.
				pinchFirstX = 0;
				pinchFirstY = 0;
				pinchSecondX = 0;
				pinchSecondY = 0;
				pinchCenterX = 0;
				pinchCenterY = 0;
			}
			pinchStarted.set(false);
			pinchEvent = null;
			touching = false;
			break;
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_2_DOWN:
			if (event.getPointerCount() > 1) {
				pinchFirstX = event.getX(0);
				pinchFirstY = event.getY(0);
				pinchSecondX = event.getX(1);
				pinchSecondY = event.getY(1);
				pinchCenterX = (pinchFirstX + pinchSecondX) / 2;
				// The center is truncated to whole pixels; it is used only as the "> 0" test for a
				// baseline.
				pinchCenterX = (int) pinchCenterX;
				pinchCenterY = (pinchFirstY + pinchSecondY) / 2;
				pinchCenterY = (int) pinchCenterY;
				pinchEvent = event;
				pinchStarted.set(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = pinchFirstX - firstX;
			float dy = pinchFirstY - firstY;
			float dx2 = pinchSecondX - secondX;
			float dy2 = pinchSecondY - secondY;
			if (pinchCenterX > 0 && pinchCenterY > 0) {
				if (event.getPointerCount() > 1) {
					// A move counts as a pinch 100 ms after the first down, or once either
					// pointer's squared displacement passes touchSlop; with touchSlop 200, a 15 px
					// shift gives 225 and qualifies.
					if (event.getEventTime() - event.getDownTime() > 100
							|| dx * dx + dy * dy > touchSlop || dx2 * dx2 + dy2 * dy2 > touchSlop) {
						// getAndSet makes sure onPinchPointersDown is sent once per pinch, with
						// the stored down event, before the first move.
						if (pinchStarted.getAndSet(false)) {
							listener.onPinchPointersDown(pinchEvent);
						}
						if (!pinchStarted.get()) {
							handled |= listener.onPinchPointersMove(event);
						}
					}
				}
			}
			break;
		}

		return handled;
	}

	private MotionEvent pinchEvent = null;

	/**
	 * True from the second pointer's down until the first qualifying move.
	 */
	private AtomicBoolean pinchStarted = new AtomicBoolean(false);

	private boolean handleSingleTouch(int action, MotionEvent event) {
		boolean handled = false;
		float x = event.getX();
		float y = event.getY();
		float dy = 0;
		float dx = 0;
		// downX/downY hold the previous up position; the down branch sets them to -1, which these
		// "> 0" checks treat as no reference, leaving dx and dy at 0.
		if (downX > 0) {
			dx = downX - x;
		}

		if (downY > 0) {
			dy = downY - y;
		}
		long eventTime;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touching = true;
			dragging = false;
			previousEvent = event;
			downEvent = event;
			currentEvent = event;
			if (firstTapEvent == null)
				firstTapEvent = event;

			handled = true;
			lastPressDuration = 0;
			downX = -1;
			downY = -1;
			break;
		case MotionEvent.ACTION_MOVE:
			dragging = true;
			currentEvent = event;
			// Moves within doubleTapTimeout of firstTapEvent are not reported, though they still
			// become previousEvent; with a 300 ms timeout, a move 250 ms after that down is held
			// back.
			if (firstTapEvent != null
					&& currentEvent.getEventTime() - firstTapEvent.getEventTime() > doubleTapTimeout) {
				handled = listener.onDragPointerMove(previousEvent,
						currentEvent);
			}
			previousEvent = event;
			break;
		case MotionEvent.ACTION_UP:
			eventTime = event.getEventTime();
			dragEnded = false;
			currentEvent = event;
			// doubleTapPending blocks the drag end on the up that follows a double tap. Otherwise
			// a drag lasting over 300 ms is reported and sets dragEnded, which makes GestureRelay
			// drop the fling produced by this same up.
			if (!doubleTapPending
					&& (lastPressDuration >= tapTimeout
							|| lastEventTime >= 1
							&& (eventTime - lastEventTime) >= doubleTapTimeout
							|| !(dx * dx + dy * dy < touchSlop * touchSlop))) {
				if (dragging && eventTime - event.getDownTime() > 300) {
					dragEnded = true;
					handled = listener.onDragPointerUp(previousEvent,
							currentEvent);
					dragging = false;
					downEvent = null;
					currentEvent = null;
					previousEvent = null;
				}
			} else {
				dragging = false;
			}
			// These values decide the next up's branch, so they are recorded after this up has
			// been judged.
			lastEventTime = eventTime;
			lastPressDuration = eventTime - event.getDownTime();
			downX = x;
			downY = y;
			doubleTapPending = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		// The platform detector runs last, so flags its callbacks set, such as doubleTapPending on
		// the second down of a double tap, act on later events, while dragEnded set above is
		// already visible to onFling for this up.
		handled = handled | gestureDetector.onTouchEvent(event);
		return handled;
	}

	public interface OnGestureListener {
		public boolean onSingleTap(MotionEvent point);

		public boolean onDoubleTap(MotionEvent point);

		public boolean onDragPointerUp(MotionEvent from, MotionEvent to);

		public boolean onDragPointerMove(MotionEvent from, MotionEvent to);

		public boolean onPinchPointersMove(MotionEvent event);

		public boolean onPinchPointersUp(MotionEvent event);

		public boolean onPinchPointersDown(MotionEvent event);

		public boolean onFling(MotionEvent pointFrom, MotionEvent pointTo,
				float velocityX, float velocityY);

		public void onLongPress(MotionEvent point);

		public void onMultiPointersSingleTap(MotionEvent event);
	}

	class GestureRelay implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Clearing firstTapEvent makes the next down start a new tap sequence;
			// doubleTapPending is consumed by the following up.
			firstTapEvent = null;
			doubleTapPending = true;
			return listener.onDoubleTap(e);
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return listener.onSingleTap(e);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A release already reported as a drag end is not also reported as a fling.
			if (!dragEnded) {
				return listener.onFling(e1, e2, velocityX, velocityY);
			} else {
				return false;
			}
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// The long-press timer can fire after a pinch began or the finger lifted, so both
			// flags are checked when it fires.
			if (!pinchActive && touching) {
				listener.onLongPress(e);
			}

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}
}
