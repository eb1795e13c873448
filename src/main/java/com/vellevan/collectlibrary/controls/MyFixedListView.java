package com.vellevan.collectlibrary.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListView;

/**
 * A ListView that survives a footer being removed while it is drawn. When the list's footer goes
 * away between a data change and the next layout, the wrapped adapter's count and the list's
 * count disagree for one frame and drawing throws IndexOutOfBoundsException. That frame is
 * skipped; the next layout draws the list from the new data.
 */
public class MyFixedListView extends ListView {

	public MyFixedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		try {
			super.dispatchDraw(canvas);
		} catch (IndexOutOfBoundsException e) {
			Log.w("MyFixedListView", "dispatchDraw skipped a frame: " + e.getMessage());
		}
	}
}
