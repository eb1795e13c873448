package com.vellevan.collectlibrary.drawings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vellevan.collectlibrary.drawings.brush.Brush;
import com.vellevan.collectlibrary.drawings.brush.SmoothBrush;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Interactive view of a freehand drawing.
 */
public class DrawView extends View {

	/** Stores the graphics of the drawing for reuse. */
	private Bitmap offImage;
	/** Reference to the graphics of the off-screen image. */
	private Canvas offGraphics;

	/** Area of the screen we are drawing in. */
	private Rect destRect;

	/** Tolerance for the touch sensitivity. */
	private static final float TOUCH_TOLERANCE = 25;

	/**
	 * For efficiency marks whether the drawing area needs to be repainted from the drawing.
	 */
	private AtomicBoolean needsRepaint;

	/** The path currently being drawn by the user. */
	private final ColorPath path;

	/** Location of the touch on the screen. */
	private final PointF point;

	/** The brush for preview the drawing on the screen. */
	private final Brush brush;

	/** Paint with which the image is drawn to the screen. */
	private final Paint paintScreen;
	/** Paint with which the preview of user drawing is drawn to the screen. */
	private final Paint previewPaint;

	/** Current color to draw the next finger painting segment with. */
	private int currentColor;
	/** Width of the current painting line being used. */
	private int currentLineWidth;

	/** Allows undo and redo. */
	private final LineDrawing lineDrawing;
	/** Stores redo paths. */
	private final Stack<ColorPath> redoStack;

	/** Reference to interface implemented by the owner of this control. */
	private UndoableListener undoableListener;

	/**
	 * Stretched from sourceRect to destRect to fill the whole view.
	 */
	private Bitmap backdrop;
	/** Used for scaling backdrop bitmap. */
	private Rect sourceRect;
	private boolean hasBackdrop;
	private boolean destroyed;
	private boolean touchEnabled = true;

	public void setTouchEnabled(boolean touchEnabled) {
		this.touchEnabled = touchEnabled;
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Interface into the Android system.
	 */
	public DrawView(Context context) {
		super(context);

		touchEnabled = true;
		currentColor = Color.BLACK;
		// -1 means ColorPath.draw keeps the paint's current width.
		currentLineWidth = -1;

		// Preview stroke in a fixed grey at width 2. Drawing it sets previewPaint's color and
		// width to these values.
		path = new ColorPath(0xffc1c1c1, 2);
		point = new PointF();
		brush = new SmoothBrush();
		paintScreen = new Paint();
		previewPaint = new Paint();
		lineDrawing = new LineDrawing();
		redoStack = new Stack<ColorPath>();

		init();
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Interface into the Android system.
	 * @param attrs
	 *            Layout attributes as set in the Android XML layout file.
	 */
	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);

		touchEnabled = true;
		currentColor = Color.BLACK;
		currentLineWidth = -1;

		path = new ColorPath(0xffc1c1c1, 2);
		point = new PointF();
		brush = new SmoothBrush();
		paintScreen = new Paint();
		previewPaint = new Paint();
		lineDrawing = new LineDrawing();
		redoStack = new Stack<ColorPath>();

		init();
	}

	public LineDrawing getLineDrawing() {
		return lineDrawing;
	}

	/**
	 * Initialize the instance.
	 */
	private void init() {
		previewPaint.setDither(true);
		previewPaint.setStrokeWidth(2.0f);
		previewPaint.setStyle(Paint.Style.STROKE);
		previewPaint.setStrokeJoin(Paint.Join.ROUND);
		previewPaint.setStrokeCap(Paint.Cap.ROUND);
		// Starts false; onSizeChanged, repaint and redraw set it so the next onDraw rebuilds
		// offImage.
		this.needsRepaint = new AtomicBoolean(false);
	}

	/**
	 * Recycles the bitmaps; the view must not be drawn or saved after this.
	 */
	public void destroy() {
		if (offImage != null) {
			offImage.recycle();
		}
		if (backdrop != null) {
			backdrop.recycle();
		}
		this.destroyed = true;
	}

	public void repaint() {
		this.needsRepaint.set(true);
		this.invalidate();
	}

	/**
	 * Render the backdrop and the current drawing into a new bitmap.
	 */
	public Bitmap getSaveableBitmap() {
		// Needs onSizeChanged to have run first, since offImage supplies the size.
		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		Bitmap saveBitmap = Bitmap.createBitmap(offImage.getWidth(), offImage.getHeight(), conf);
		Canvas saveCanvas = new Canvas(saveBitmap);
		// White behind the strokes when there is no backdrop; transparent beneath a backdrop.
		saveBitmap.eraseColor(hasBackdrop ? Color.TRANSPARENT : Color.WHITE);

		if (this.backdrop != null) {
			saveCanvas.drawBitmap(this.backdrop, this.sourceRect, this.destRect, this.paintScreen);
		}
		// Rendered from the stored strokes, so the in-progress preview is left out.
		lineDrawing.draw(saveCanvas);

		return saveBitmap;
	}

	/**
	 * Sets the interface reference that supports undo.
	 * 
	 * @param undoableListener
	 */
	public void setUndoableListener(UndoableListener undoableListener) {
		this.undoableListener = undoableListener;
		this.updateListener();
	}

	public void setCurrentLineWidth(int width) {
		currentLineWidth = width;
		previewPaint.setStrokeWidth(width);
	}

	public void setCurrentColor(int color) {
		currentColor = color;
	}

	/**
	 * Notifies the listener whether undo and redo are enabled.
	 */
	private void updateListener() {
		if (undoableListener != null) {
			if (lineDrawing.isEmpty()) {
				undoableListener.setCanUndo(false);
			} else {
				undoableListener.setCanUndo(true);
			}

			if (redoStack.isEmpty()) {
				undoableListener.setCanRedo(false);
			} else {
				undoableListener.setCanRedo(true);
			}
		}
	}

	/**
	 * Redo a drawing segment.
	 */
	public void redo() {
		if (!redoStack.isEmpty()) {
			ColorPath redoPath = (ColorPath) redoStack.pop();
			if (redoPath != null) {
				lineDrawing.addPath(redoPath);
				this.redraw();
			}
		}
		updateListener();
	}

	/**
	 * Undo a drawing segment.
	 */
	public void undo() {
		// The removed stroke goes onto the redo stack; the whole image is rebuilt from the
		// remaining strokes.
		ColorPath undoPath = lineDrawing.removeLastPath();
		if (undoPath != null) {
			redoStack.push(undoPath);
		}
		this.redraw();
		updateListener();
	}

	/**
	 * Repaint the noteworthy areas of the canvas.
	 */
	public void redraw() {
		this.needsRepaint.set(true);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Edit mode skips bitmap allocation; onDraw skips drawing there too.
		if (!this.isInEditMode()) {
			super.onSizeChanged(w, h, oldw, oldh);
			if (offImage != null) {
				offImage.recycle();
			}
			offImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			offGraphics = new Canvas(offImage);
			offImage.eraseColor(Color.TRANSPARENT);
			this.destRect = new Rect(0, 0, w, h);
			this.needsRepaint.set(true);
		}
	}

	public void clear() {
		lineDrawing.clearDrawing();
		redraw();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!this.isInEditMode()) {

			// Full rebuild only when flagged; otherwise the cached offImage is reused and the
			// preview is drawn on top.
			if (this.needsRepaint.get()) {
				this.needsRepaint.set(false);
				offImage.eraseColor(Color.TRANSPARENT);
				if (backdrop != null) {
					offGraphics.drawBitmap(this.backdrop, this.sourceRect, this.destRect, this.paintScreen);
				}
				lineDrawing.draw(offGraphics);
			}

			canvas.drawBitmap(offImage, 0, 0, paintScreen);

			// The in-progress stroke is drawn straight to the screen and never into offImage.
			if (!path.isEmpty()) {
				path.draw(canvas, previewPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (touchEnabled) {
			final int action = event.getActionMasked();

			// Every action other than down and up, including cancel and extra pointers, is handled
			// as a move.
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				touchStarted(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_UP:
				touchEnded();
				invalidate();
				break;
			default:
				touchMoved(event);
				invalidate();
				break;
			}
		}
		// Events are consumed even while touch is disabled.
		return true;
	}

	/**
	 * Starts the touch. User started a new drawing line.
	 * 
	 * @param x
	 *            X coordinate of the initial touch.
	 * @param y
	 *            Y coordinate of the initial touch.
	 */
	private void touchStarted(float x, float y) {
		point.x = x;
		point.y = y;
		path.reset();
		brush.mouseDown(path, x, y);
	}

	/**
	 * User moved their finger as they draw.
	 * 
	 * @param event
	 */
	private void touchMoved(MotionEvent event) {

		float newX = event.getX();
		float newY = event.getY();

		float dx = Math.abs(newX - point.x);
		float dy = Math.abs(newY - point.y);

		// Distance is measured from the touch-down point, which is not updated here. From
		// (100,100), a move to (110,120) is ignored and one to (130,105) is used. After that,
		// every later move passes.
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			brush.mouseMove(path, newX, newY);
		}
	}

	/**
	 * Touch has ended. User has finished the current drawing path.
	 */
	private void touchEnded() {
		// A copy is stored so path can be reset for the next stroke. It is drawn into offImage at
		// once, so it shows without a full rebuild.
		ColorPath newPath = path.createCopy();
		newPath.setPathColor(currentColor);
		newPath.setStrokeWidth(currentLineWidth);
		newPath.draw(offGraphics, previewPaint);
		lineDrawing.addPath(newPath);
		path.reset();
		invalidate();
		updateListener();
	}

	/**
	 * Null removes the backdrop; sourceRect keeps its previous value.
	 */
	public void setBackdrop(Bitmap bitmap) {
		this.backdrop = bitmap;
		this.hasBackdrop = bitmap != null;
		if (this.hasBackdrop) {
			this.sourceRect = new Rect(0, 0, this.backdrop.getWidth(), backdrop.getHeight());
		}
		this.repaint();
	}

	/**
	 * Allows the clients of this control undo some of their actions.
	 */
	public interface UndoableListener {

		/**
		 * Controls whether the user can undo.
		 * 
		 * @param undoEnabled
		 *            Set to true if the user can undo their actions.
		 */
		public void setCanUndo(boolean undoEnabled);

		/**
		 * Controls whether the user can redo.
		 * 
		 * @param redoEnabled
		 *            Set to true if the user can redo their actions.
		 */
		public void setCanRedo(boolean redoEnabled);
	}

}
