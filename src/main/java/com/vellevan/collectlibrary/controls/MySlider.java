package com.vellevan.collectlibrary.controls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.vellevan.collectlibrary.R;

/**
 * A drawer that slides up from the bottom: a handle bar with the content below it. Closed, only
 * the handle shows, at the bottom; open, the handle is at the top and the content fills the rest.
 * The handle and content are the children named by the handle and content attributes. Unless
 * locked, a tap on the handle (allowSingleTap) opens or closes the drawer, animated when
 * animateOnClick is set. The open listener hears at the start of the opening, so the host can
 * grow the drawer; the close listener hears once it has slid down.
 */
public class MySlider extends ViewGroup {

	public interface OnDrawerOpenListener {
		void onDrawerOpened();
	}

	public interface OnDrawerCloseListener {
		void onDrawerClosed();
	}

	private static final int ANIMATION_DURATION = 300;

	private final int mHandleId;
	private final int mContentId;
	private final boolean mAllowSingleTap;
	private final boolean mAnimateOnClick;
	private View mHandle;
	private View mContent;
	private boolean mExpanded;
	private boolean mLocked;
	/** Set when the drawer opened and should slide up once it is laid out at its new size. */
	private boolean mSlideInPending;
	private Animator mAnimator;
	private OnDrawerOpenListener mOnDrawerOpenListener;
	private OnDrawerCloseListener mOnDrawerCloseListener;

	public MySlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MySlider);
		mHandleId = a.getResourceId(R.styleable.MySlider_handle, 0);
		mContentId = a.getResourceId(R.styleable.MySlider_content, 0);
		mAllowSingleTap = a.getBoolean(R.styleable.MySlider_allowSingleTap, true);
		mAnimateOnClick = a.getBoolean(R.styleable.MySlider_animateOnClick, true);
		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHandle = findViewById(mHandleId);
		mContent = findViewById(mContentId);
		if (mHandle == null || mContent == null) {
			throw new IllegalArgumentException("MySlider needs the handle and content attributes to name its children.");
		}
		mContent.setVisibility(View.GONE);
		mHandle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mLocked && mAllowSingleTap) {
					if (mExpanded) {
						close(mAnimateOnClick);
					} else {
						open(mAnimateOnClick);
					}
				}
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		measureChild(mHandle, widthMeasureSpec, heightMeasureSpec);
		if (mContent.getVisibility() != View.GONE) {
			mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(0, height - mHandle.getMeasuredHeight()), MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int handleHeight = mHandle.getMeasuredHeight();
		int handleTop = mExpanded ? 0 : b - t - handleHeight;
		mHandle.layout(0, handleTop, width, handleTop + handleHeight);
		if (mContent.getVisibility() != View.GONE) {
			mContent.layout(0, handleHeight, width, handleHeight + mContent.getMeasuredHeight());
		}
		if (mSlideInPending) {
			mSlideInPending = false;
			// from where the closed handle was
			slide(b - t - handleHeight, 0, false);
		}
	}

	public boolean isOpened() {
		return mExpanded;
	}

	public void animateOpen() {
		open(true);
	}

	public void animateClose() {
		close(true);
	}

	/**
	 * Taps on the handle no longer move the drawer; animateOpen and animateClose still do.
	 */
	public void lock() {
		mLocked = true;
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener onDrawerOpenListener) {
		mOnDrawerOpenListener = onDrawerOpenListener;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener onDrawerCloseListener) {
		mOnDrawerCloseListener = onDrawerCloseListener;
	}

	private void open(boolean animate) {
		if (mExpanded || mAnimator != null) {
			return;
		}
		mExpanded = true;
		mContent.setVisibility(View.VISIBLE);
		mSlideInPending = animate;
		requestLayout();
		if (mOnDrawerOpenListener != null) {
			mOnDrawerOpenListener.onDrawerOpened();
		}
	}

	private void close(boolean animate) {
		if (!mExpanded || mAnimator != null) {
			return;
		}
		if (animate) {
			slide(0, Math.max(0, getHeight() - mHandle.getHeight()), true);
		} else {
			closeDrawer();
		}
	}

	private void closeDrawer() {
		mExpanded = false;
		mContent.setVisibility(View.GONE);
		requestLayout();
		if (mOnDrawerCloseListener != null) {
			mOnDrawerCloseListener.onDrawerClosed();
		}
	}

	private void slide(float fromY, float toY, final boolean closeAtEnd) {
		mAnimator = ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, fromY, toY);
		mAnimator.setDuration(ANIMATION_DURATION);
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mAnimator = null;
				setTranslationY(0);
				if (closeAtEnd) {
					closeDrawer();
				}
			}
		});
		mAnimator.start();
	}
}
