// Stand-in for the ArcGIS Runtime 10.x class CalloutPopupWindow: a popup window anchored to a map point, which can be dragged after a long press.
package com.esri.android.map;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.esri.core.geometry.Point;

public class CalloutPopupWindow {
	/** The callouts being shown. */
	private static final List<CalloutPopupWindow> SHOWN = new ArrayList<CalloutPopupWindow>();
	/** The callout a long press picked up, until the drag ends. */
	private static CalloutPopupWindow dragged;

	private final PopupWindow window;
	private CalloutStyle style = new CalloutStyle(Color.WHITE);
	private int width;
	private int height;
	private MapView mapView;
	private Point coordinates;
	private int xOffset;
	private int yOffset;

	public CalloutPopupWindow(View content) {
		this.window = new PopupWindow(content);
	}

	public void setContent(View content) {
		this.window.setContentView(content);
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** The size given to setSize; the window is shown at this size. */
	public int getMaxWidth() {
		return this.width;
	}

	public int getMaxHeight() {
		return this.height;
	}

	public CalloutStyle getStyle() {
		return this.style;
	}

	/**
	 * Reads the style from an XML resource whose first element with a backgroundColor attribute
	 * ("#AARRGGBB", "0xAARRGGBB" or a number) gives the background.
	 */
	public void setStyle(Context context, int xmlResourceId) {
		int color = this.style.getBackgroundColor();
		XmlResourceParser parser = context.getResources().getXml(xmlResourceId);
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				String value = event == XmlPullParser.START_TAG ? parser.getAttributeValue(null, "backgroundColor") : null;
				if (value != null) {
					color = value.startsWith("#") ? Color.parseColor(value) : Long.decode(value).intValue();
					break;
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Unreadable callout style " + xmlResourceId, e);
		} finally {
			parser.close();
		}
		this.style = new CalloutStyle(color);
		this.window.setBackgroundDrawable(new ColorDrawable(color));
	}

	/** Shows the callout at the screen position of mapPoint on mapView, moved by the offsets in pixels. */
	public void showCallout(MapView mapView, Point mapPoint, int xoff, int yoff) {
		this.mapView = mapView;
		this.coordinates = mapPoint;
		this.xOffset = xoff;
		this.yOffset = yoff;
		Point screen = mapView.toScreenPoint(mapPoint);
		int[] origin = new int[2];
		mapView.getLocationOnScreen(origin);
		int x = origin[0] + xoff + (screen == null ? mapView.getWidth() / 2 : (int) screen.getX());
		int y = origin[1] + yoff + (screen == null ? mapView.getHeight() / 2 : (int) screen.getY());
		if (this.window.isShowing()) {
			this.window.update(x, y, getMaxWidth(), getMaxHeight());
		} else {
			this.window.setWidth(getMaxWidth());
			this.window.setHeight(getMaxHeight());
			this.window.showAtLocation(mapView, Gravity.NO_GRAVITY, x, y);
		}
		if (!SHOWN.contains(this)) {
			SHOWN.add(this);
		}
	}

	public boolean isShowing() {
		return this.window.isShowing();
	}

	/** The map point the callout is anchored to. */
	public Point getCoordinates() {
		return this.coordinates;
	}

	public void hide() {
		this.window.dismiss();
		SHOWN.remove(this);
	}

	public static void removeAll() {
		for (CalloutPopupWindow callout : new ArrayList<CalloutPopupWindow>(SHOWN)) {
			callout.hide();
		}
		dragged = null;
	}

	/** Moves the callouts of mapView to their anchors again after the map moved. */
	static void a(MapView mapView) {
		for (CalloutPopupWindow callout : new ArrayList<CalloutPopupWindow>(SHOWN)) {
			if (callout.mapView == mapView) {
				callout.showCallout(mapView, callout.coordinates, callout.xOffset, callout.yOffset);
			}
		}
	}

	/** Picks up the shown callout under the press; true when there is one. */
	static boolean onLongPress(MotionEvent event) {
		dragged = null;
		for (CalloutPopupWindow callout : SHOWN) {
			View content = callout.window.getContentView();
			int[] origin = new int[2];
			content.getLocationOnScreen(origin);
			if (new Rect(origin[0], origin[1], origin[0] + content.getWidth(), origin[1] + content.getHeight()).contains((int) event.getRawX(),
					(int) event.getRawY())) {
				dragged = callout;
			}
		}
		return dragged != null;
	}

	static void onDragPointerMove(MapView mapView, MotionEvent event) {
		if (dragged != null) {
			dragged.window.update((int) event.getRawX(), (int) event.getRawY(), -1, -1);
		}
	}

	/** Anchors the dragged callout at the map point where the drag ended. */
	static void onDragPointerUp(MapView mapView, MotionEvent event) {
		if (dragged != null) {
			Point anchor = mapView.toMapPoint(event.getX(), event.getY());
			if (anchor != null) {
				dragged.coordinates = anchor;
				dragged.xOffset = 0;
				dragged.yOffset = 0;
			}
			dragged = null;
		}
	}
}
