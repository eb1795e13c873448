package com.vellevan.collectlibrary.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.vellevan.collectlibrary.R;

/**
 * A ListView whose adapter groups its rows into sections (a SectionIndexer, whose getSections
 * gives the section titles). The rows draw their own section titles. With a pinned header view
 * set, the title of the topmost row's section stays drawn at the top of the list while its rows
 * scroll under it, and is pushed up by the next section's first row.
 */
public class AmazingListView extends ListView {
	private View mHeaderView;
	private int mHeaderSection = -1;
	private int mHeaderWidth;

	public AmazingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The header view is only drawn, never added to the list, so the list's adapter stays the one
	 * given to setAdapter. Its TextView with id header (or the view itself) gets the title.
	 */
	public void setPinnedHeaderView(View header) {
		mHeaderView = header;
		mHeaderSection = -1;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mHeaderWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		measureHeader();
	}

	private void measureHeader() {
		if (mHeaderView != null) {
			mHeaderView.measure(MeasureSpec.makeMeasureSpec(Math.max(mHeaderWidth, 0), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderView == null || getChildCount() == 0 || !(getAdapter() instanceof SectionIndexer)) {
			return;
		}
		final ListAdapter adapter = getAdapter();
		final SectionIndexer indexer = (SectionIndexer) adapter;
		final int first = getFirstVisiblePosition();
		if (first >= adapter.getCount()) {
			return;
		}
		final int section = indexer.getSectionForPosition(first);
		final Object[] sections = indexer.getSections();
		if (sections == null || section < 0 || section >= sections.length
				|| sections[section] == null || "".equals(sections[section].toString())) {
			return;
		}
		if (section != mHeaderSection) {
			final View title = mHeaderView.findViewById(R.id.header);
			if (title instanceof TextView) {
				((TextView) title).setText(sections[section].toString());
			}
			mHeaderSection = section;
			measureHeader();
		}

		// When the next section starts right below the top row, its title pushes this one up.
		int offset = 0;
		final int headerHeight = mHeaderView.getHeight();
		if (indexer.getPositionForSection(section + 1) == first + 1) {
			final int bottom = getChildAt(0).getBottom() - getPaddingTop();
			if (bottom < headerHeight) {
				offset = bottom - headerHeight;
			}
		}
		final int saveCount = canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
		canvas.clipRect(0, 0, mHeaderView.getWidth(), headerHeight);
		mHeaderView.draw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
