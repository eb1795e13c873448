package com.vellevan.collectlibrary.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out the dashboard's launcher buttons in a grid of equal cells, in the order they were
 * added, with the free space spread evenly between and around them. The cell is as large as the
 * largest child; the columns are as many cells as fit across. Children that are GONE take no
 * cell; any other child, blank ones too, takes one.
 */
public class DashboardLayout extends ViewGroup {
	private int mCellWidth;
	private int mCellHeight;
	private int mColumns;
	private int mHorizontalSpace;
	private int mVerticalSpace;

	public DashboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int availWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		final int availHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

		// Each child first says how large it wants to be within the available space.
		final int childWidthSpec = widthMode == MeasureSpec.UNSPECIFIED
				? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(Math.max(availWidth, 0), MeasureSpec.AT_MOST);
		final int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED
				? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(Math.max(availHeight, 0), MeasureSpec.AT_MOST);
		mCellWidth = 0;
		mCellHeight = 0;
		int visibleCount = 0;
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			child.measure(childWidthSpec, childHeightSpec);
			mCellWidth = Math.max(mCellWidth, child.getMeasuredWidth());
			mCellHeight = Math.max(mCellHeight, child.getMeasuredHeight());
			visibleCount++;
		}

		if (widthMode == MeasureSpec.UNSPECIFIED || mCellWidth == 0) {
			mColumns = Math.max(visibleCount, 1);
		} else {
			mColumns = Math.max(1, Math.min(availWidth / mCellWidth, Math.max(visibleCount, 1)));
		}
		final int rows = (visibleCount + mColumns - 1) / mColumns;

		// Every cell gets the same size, so the buttons line up.
		final int cellWidthSpec = MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.EXACTLY);
		final int cellHeightSpec = MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(cellWidthSpec, cellHeightSpec);
			}
		}

		final int width = widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec)
				: resolveSize(mColumns * mCellWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		final int height = heightMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec)
				: resolveSize(rows * mCellHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);

		// The space left over is shared out evenly: one gap before, between and after the cells.
		final int innerWidth = width - getPaddingLeft() - getPaddingRight();
		final int innerHeight = height - getPaddingTop() - getPaddingBottom();
		mHorizontalSpace = Math.max(0, (innerWidth - mColumns * mCellWidth) / (mColumns + 1));
		mVerticalSpace = rows == 0 ? 0 : Math.max(0, (innerHeight - rows * mCellHeight) / (rows + 1));

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int index = 0;
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			final int col = index % mColumns;
			final int row = index / mColumns;
			final int left = getPaddingLeft() + mHorizontalSpace + col * (mCellWidth + mHorizontalSpace);
			final int top = getPaddingTop() + mVerticalSpace + row * (mCellHeight + mVerticalSpace);
			child.layout(left, top, left + mCellWidth, top + mCellHeight);
			index++;
		}
	}
}
