/*
 * Configures a DrawView from intent extras or saved state: request code, target file, stroke color
 * and width. In view and edit modes it sizes the surface from the camera preview size and the
 * image's EXIF orientation, then loads the file as a backdrop in the background. Saving sends
 * START to a UI-thread Handler, which shows a progress dialog. ExportBitmapToFile then writes the
 * drawing as JPEG and reports back through onFileSaveDone, which sends FINISH to set the result
 * and close the screen. The chosen color is kept in default SharedPreferences for the next
 * session.
 */
package com.vellevan.collectlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.chiralcode.colorpicker.ColorPickerDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.vellevan.collectlibrary.drawings.DrawView;
import com.vellevan.collectlibrary.helpers.AppHelper;
import com.vellevan.collectlibrary.helpers.ImageHelper;
import com.vellevan.collectlibrary.helpers.OnFileSaveDoneListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Drawing screen with an optional image backdrop. On save, the drawing is written to the given file
 * and the position, isDetail and filename extras are returned as the result.
 */
public class SketchActivity extends Activity implements DrawView.UndoableListener, ColorPickerDialog.OnColorSelectedListener, OnFileSaveDoneListener {

	// Intent constants
	public static final String
		INTENT_EXTRA_FILE_NAME = "filename",
		INTENT_EXTRA_NEW_FILE_NAME = "new_filename",
		PREF_LAST_COLOR = "lastcolor",
		INTENT_EXTRA_POSITION = "position", 
		INTENT_EXTRA_IS_DETAIL = "isDetail";
	/**
	 * Request codes arrive under INTENT_EXTRA_REQ_CODE; INTENT_VIEW disables drawing, INTENT_VIEW
	 * and INTENT_EDIT load a backdrop, and any other code gets a blank white surface.
	 */
	public static final String INTENT_EXTRA_REQ_CODE = "request_code", INTENT_EXTRA_COLOR = "color";
	public static final int INTENT_VIEW = 769, INTENT_EDIT = 770, INTENT_NEW_SKETCH = 771;
	/**
	 * Used when no color has been saved in preferences, and when restored state lacks a color.
	 */
	public static final int DEFAULT_COLOR = Color.YELLOW;

	// Handler message codes
	protected static final int START = 0, UPDATE = 1, FINISH = 2;
	protected static final int SAVE_DLG = 0;

	// State variables
	private int reqCode;
	private int currentColor;
	private int currentWidth;

	private String fileName;
	private String newFileName;

	private int imgPosition;
	private boolean isDetail;
	
	private View parentView;
	
	// UI components
	private Button undoBtn, redoBtn, saveBtn, txtColorBtn, widthBtn;
	private DrawView drawView;
	private ColorPickerDialog colorPickerDialog;
	private ProgressDialog saveProgressDialog;

	// Threading variables
	private Handler messageHandler;
	/**
	 * Holds the latest progress arguments posted with START or UPDATE.
	 */
	private ReportActivity.WorkerArgs lastMessage;
	/**
	 * The running export; cancelled in onDestroy.
	 */
	private ExportBitmapToFile saveTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppHelper.applySharedTheme(this);
		setContentView(R.layout.drawing_activity);
		
		parentView = (View)findViewById(R.id.parentFrame);
		
		saveTask = null;
		
		// Built in onCreate on the main thread, so its messages are handled on the UI thread where
		// dialogs and finish() may be called. Both START and FINISH act only when arg1 is 0, which
		// is what every sender in this class uses.
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				ReportActivity.WorkerArgs msgObj = (ReportActivity.WorkerArgs) msg.obj;
				int um = msg.what;

				switch (um) {
				case START:
					if (msg.arg1 == 0) {
						saveProgressDialog = new ProgressDialog(SketchActivity.this);
						saveProgressDialog.setMessage(getString(R.string.progress_saving_image));
						saveProgressDialog.setIndeterminate(true);
						saveProgressDialog.setCancelable(false);
						saveProgressDialog.show();
					}
					lastMessage = new ReportActivity.WorkerArgs();
					lastMessage.progress = 0;
					lastMessage.message = getString(R.string.progress_saving_image);
					break;

				case UPDATE:
					try {
						lastMessage = msgObj;
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case FINISH:
					if (msg.arg1 == 0) {
						if(saveProgressDialog != null){
							saveProgressDialog.dismiss();
							saveProgressDialog = null;
						}
						// Return the result
						Intent broadcastIntent = new Intent();
						broadcastIntent.putExtra(INTENT_EXTRA_POSITION, imgPosition);
						broadcastIntent.putExtra(INTENT_EXTRA_IS_DETAIL, isDetail);
						broadcastIntent.putExtra(INTENT_EXTRA_FILE_NAME, fileName);
						setResult(Activity.RESULT_OK, broadcastIntent);
						
						SketchActivity.this.finish();
					}
					break;
				}
			}
		};

		// Attempt to load any state
		if (savedInstanceState == null) {
			// Load from intent
			Bundle extras = getIntent().getExtras();

			// A fresh start expects the intent to carry extras; missing ints read as 0, and a
			// request code of 0 matches no mode.
			reqCode = extras.getInt(INTENT_EXTRA_REQ_CODE);

			fileName = extras.getString(INTENT_EXTRA_FILE_NAME);

			imgPosition = extras.getInt(INTENT_EXTRA_POSITION);
			isDetail = extras.getBoolean(INTENT_EXTRA_IS_DETAIL);
			newFileName = extras.getString(INTENT_EXTRA_NEW_FILE_NAME);

			// An explicit color extra wins over the color remembered in preferences.
			if (extras.containsKey(INTENT_EXTRA_COLOR)) {
				currentColor = extras.getInt(INTENT_EXTRA_COLOR);
			} else {
				currentColor = loadLastColor();
			}
		} else {
			// Restored state takes priority over the intent; onSaveInstanceState always writes the
			// color, so DEFAULT_COLOR applies only to a bundle written elsewhere.
			fileName = "";
			reqCode = savedInstanceState.getInt(INTENT_EXTRA_REQ_CODE);
			fileName = savedInstanceState.getString(INTENT_EXTRA_FILE_NAME);

			imgPosition = savedInstanceState.getInt(INTENT_EXTRA_POSITION);
			isDetail = savedInstanceState.getBoolean(INTENT_EXTRA_IS_DETAIL);
			newFileName = savedInstanceState.getString(INTENT_EXTRA_NEW_FILE_NAME);

			// Load color
			if (savedInstanceState.containsKey(INTENT_EXTRA_COLOR)) {
				currentColor = savedInstanceState.getInt(INTENT_EXTRA_COLOR);
			} else {
				currentColor = DEFAULT_COLOR;
			}
		}

		txtColorBtn = (Button) findViewById(R.id.colorBtn);
		// Width is not saved, so every creation starts at 3.
		currentWidth = 3;
		widthBtn = (Button) findViewById(R.id.widthBtn);
		saveBtn = (Button) findViewById(R.id.saveBtn);
		redoBtn = (Button) findViewById(R.id.redoBtn);
		undoBtn = (Button) findViewById(R.id.undoBtn);
		// Undo and redo stay hidden until the DrawView reports history through setCanUndo and
		// setCanRedo.
		redoBtn.setVisibility(View.GONE);
		undoBtn.setVisibility(View.GONE);

		drawView = (DrawView) findViewById(R.id.drawingSurface);
		setCurrentPaint();
		initButtonColors();
		setPenColorButtonColor(currentColor);

		// Hide as needed
		if (reqCode == INTENT_VIEW) {
			widthBtn.setVisibility(View.GONE);
			txtColorBtn.setVisibility(View.GONE);
			saveBtn.setText(getString(R.string.label_done));
			drawView.setTouchEnabled(false);
		}
		
		// White until a backdrop loads, after which LoadBitmapFromFile makes the surface
		// transparent.
		drawView.setBackgroundColor(Color.WHITE);
		if (reqCode == INTENT_VIEW || reqCode == INTENT_EDIT) {
			// Landscape images take parameters[0] as width and parameters[1] as height; portrait
			// images swap them.
			int[] parameters = AppHelper.getCameraPreview(this);

			// Determine orientation
			RelativeLayout.LayoutParams params;
			int prefWidth, prefHeight;
			if (isImageLandscape(fileName)) {
				params = new RelativeLayout.LayoutParams(parameters[0], parameters[1]);
				prefWidth = parameters[0];
				prefHeight = parameters[1];
			} else {
				params = new RelativeLayout.LayoutParams(parameters[1], parameters[0]);
				prefWidth = parameters[1];
				prefHeight = parameters[0];
			}
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			drawView.setLayoutParams(params);

			// An empty file name leaves the white surface with no backdrop.
			if (!fileName.isEmpty()) {
				// Load into backdrop
				loadBackdrop(prefWidth, prefHeight);
			}
		}
		
		drawView.setUndoableListener(this);
	}

	private void initButtonColors() {
		int tint = getResources().getColor(R.color.translucent_button_blue);
		
		setButtonColor(widthBtn, tint);
		setButtonColor(saveBtn, tint);
		setButtonColor(redoBtn, tint);
		setButtonColor(undoBtn, tint);

		setButtonTextColors(Color.WHITE);
	}

	private void setPenColorButtonColor(int color){
		// The button text takes black or white, whichever contrasts with the pen color.
		int tint = getContrastYIQ(color);
		
		setButtonColor(txtColorBtn, color);
		txtColorBtn.setTextColor(tint);
		txtColorBtn.setSelected(true);
	}
	
	/**
	 * MULTIPLY tints the existing background drawable; a button with no background is left as is.
	 */
	private static void setButtonColor(Button button, int tint){
		Drawable background = button.getBackground();
		if (background != null) {
	        background.setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
	    }
	}
	
	private void setButtonTextColors(int bgColor){
		int contrastColor = getContrastYIQ(bgColor);
		
		widthBtn.setTextColor(contrastColor);
		saveBtn.setTextColor(contrastColor);
		redoBtn.setTextColor(contrastColor);
		undoBtn.setTextColor(contrastColor);
	}
	
	private void loadBackdrop(int prefWidth, int prefHeight) {
		LoadBitmapFromFile task = new LoadBitmapFromFile(fileName, prefWidth, prefHeight);
		task.execute((Void) null);
	}

	/**
	 * An unreadable file counts as landscape, while a readable file without size tags reads both
	 * as -1 and counts as portrait. For example, 4000 by 3000 is landscape.
	 */
	private boolean isImageLandscape(String pathName) {
		boolean landscape = true;

		ExifInterface exif;
		try {
			exif = new ExifInterface(pathName);
		} catch (IOException e) {
			return landscape;
		}

		int width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1);
		int length = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1);

		landscape = (width > length);
		return landscape;
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    CollectApp.activityResumed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(INTENT_EXTRA_REQ_CODE, reqCode);
		outState.putString(INTENT_EXTRA_FILE_NAME, fileName);
		outState.putInt(INTENT_EXTRA_POSITION, imgPosition);
		outState.putBoolean(INTENT_EXTRA_IS_DETAIL, isDetail);
		outState.putString(INTENT_EXTRA_NEW_FILE_NAME, newFileName);
		outState.putInt(INTENT_EXTRA_COLOR, currentColor);
	}
	
	/**
	 * Cancelling the task and clearing pending Handler messages keeps a late FINISH from setting a
	 * result on a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(saveProgressDialog != null){
			saveProgressDialog.dismiss();
			saveProgressDialog = null;
		}
		
		if(saveTask != null){
			saveTask.cancel(true);
			saveTask = null;
		}
		saveTask = null;

		saveProgressDialog = null;
		lastMessage = null;

		redoBtn = null;
		undoBtn = null;
		txtColorBtn = null;
		saveBtn = null;
		widthBtn = null;
		
		if(messageHandler != null){
			messageHandler.removeCallbacksAndMessages(null);
			messageHandler = null;
		}
		
		if(colorPickerDialog != null){
			colorPickerDialog.dismiss();
			colorPickerDialog = null;
		}
		
		if(drawView != null){
			drawView.destroy();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	private void setCurrentPaint() {
		if(drawView != null){
			drawView.setCurrentColor(currentColor);
			drawView.setCurrentLineWidth(currentWidth);
		}
		
		setPenColorButtonColor(currentColor);
	}

	@Override
	public void setCanUndo(boolean canUndo) {
		if (canUndo) {
			undoBtn.setVisibility(View.VISIBLE);
		} else {
			undoBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public void setCanRedo(boolean canRedo) {
		if (canRedo) {
			redoBtn.setVisibility(View.VISIBLE);
		} else {
			redoBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Dispatches on the id of the clicked view.
	 */
	public void onClick(View view) {
		int id = view.getId();

		if (id == R.id.colorBtn) {
			colorPickerDialog = new ColorPickerDialog(this, currentColor, this);
			
			Resources res = CollectApp.getCollectResources();
			colorPickerDialog.setTitle(res.getString(R.string.label_pick_color));
			colorPickerDialog.show();
		} else if (id == R.id.undoBtn) {
			drawView.undo();
		} else if (id == R.id.redoBtn) {
			drawView.redo();
		} else if (id == R.id.saveBtn) {
			if (reqCode == INTENT_VIEW) {
				// Cancel any changes made (none possible)
				setResult(Activity.RESULT_CANCELED);
				finish();
			} else {
				
				try {
					// The START message is queued, so the progress dialog appears after this click
					// handler returns, while the export task captures the bitmap at once.
					Message msg = new Message();
					msg.what = START;
					msg.arg1 = 0;
					messageHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
					
				// Check save file
				if (newFileName != null && !"".equals(newFileName)) {
					// Use the newly-specified filename.
					fileName = newFileName;
				}

				// The weak reference keeps the task from holding the activity alive; if the
				// activity is collected, the callback is dropped.
				WeakReference<OnFileSaveDoneListener> ref = new WeakReference<OnFileSaveDoneListener>(this);
				saveTask = new ExportBitmapToFile(fileName, ref);
				saveTask.execute();
			}
		}  else if (id == R.id.widthBtn) {
			String[] items = { "1", "3", "5", "7", "9", "11" };
			
			Resources res = CollectApp.getCollectResources();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(res.getString(R.string.label_select_width));
			// Maps width to list index with (width - 1) / 2, so width 3 selects index 1, the "3"
			// entry.
			builder.setSingleChoiceItems(items, ((currentWidth - 1) != 0) ? ((currentWidth - 1) / 2) : 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// The inverse mapping: index 2 gives 2 * 2 + 1 = 5.
					currentWidth = (item * 2) + 1;
					setCurrentPaint();
					dialog.dismiss();
				}
			});
			
			builder.show();
		}
	}
	
	/**
	 * handle file save callback
	 */
	@Override
	public void onFileSaveDone(Boolean result){
		try {
			// Only a successful save sends FINISH and returns a result. A failed save closes the
			// progress dialog.
			if (result) {
				Message msg = new Message();
				msg.what = FINISH;
				msg.arg1 = 0;
				messageHandler.sendMessage(msg);
			} else if (saveProgressDialog != null) {
				saveProgressDialog.dismiss();
				saveProgressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onColorSelected(int color) {
		if (colorPickerDialog != null) {
			colorPickerDialog.dismiss();
			colorPickerDialog = null;
		}
		
		currentColor = color;
		setCurrentPaint();
		saveLastColor(currentColor);
	}

	public static int getContrastYIQ(int color){
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		// Weighted brightness with integer division. For yellow (255, 255, 0): (76245 + 149685 +
		// 0) / 1000 = 225, which is at least 128, so the result is black.
		float yiq = ((r*299)+(g*587)+(b*114))/1000;
		int contrastColor = (yiq >= 128) ? Color.BLACK : Color.WHITE;
		return contrastColor;
	}
	
	/**
	 * save the last color used in prefs
	 * @param colorInt
	 */
	private void saveLastColor(int colorInt) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(PREF_LAST_COLOR, colorInt);
		edit.commit();
	}
	
	/**
	 * load the last color set in prefs
	 * @return color int
	 */
	private int loadLastColor(){
		int result;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		result = prefs.getInt(PREF_LAST_COLOR, DEFAULT_COLOR);

		return result;
	}

	/**
	 * An asynchronous task to export the drawing bitmap to file and notify when complete.
	 */
	private final class ExportBitmapToFile extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Lets the activity be collected while the export is still running.
		 */
		private WeakReference<OnFileSaveDoneListener> weakListener;
		private String filename;
		private Bitmap drawingBitmap;

		public ExportBitmapToFile(String path, WeakReference<OnFileSaveDoneListener> ref) {
			weakListener = ref;
			filename = path;
			
			// The bitmap is captured on the UI thread at construction; without a DrawView it stays
			// null and the task reports false.
			if(drawView != null){
				drawingBitmap = drawView.getSaveableBitmap();
			}
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean result = drawingBitmap != null;
			
			if(result){
				File f = new File(filename);
				try {
					FileOutputStream out = new FileOutputStream(f);
					// The bitmap is recycled in finally whether or not the write succeeds, so it
					// must not be used after this task.
					drawingBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					result = true;
					
				} catch (FileNotFoundException e) {
					result = false;
				} finally {
					drawingBitmap.recycle();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// Notify the waiting listener
			OnFileSaveDoneListener listener = weakListener.get();
			if (listener != null) {
				listener.onFileSaveDone(result);
			}
		}
	}
	
	/**
	 * Decodes the backdrop at the target size off the UI thread and applies it only if the
	 * activity's views still exist.
	 */
	private final class LoadBitmapFromFile extends AsyncTask<Void, Void, Boolean> {
		private String filename;
		private Bitmap drawingBitmap;
		private int targetWidth, targetHeight;
		
		public LoadBitmapFromFile(String path, int tw, int th) {
			filename = path;
			targetHeight = th;
			targetWidth = tw;
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			drawingBitmap = ImageHelper.loadBitmapFromFile(filename, targetWidth, targetHeight);
			Boolean result = (drawingBitmap == null) ? false : true;
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Load into backdrop
			if (result) {
				// onDestroy clears saveBtn, so a load that finishes after destruction changes
				// nothing.
				if (drawView != null && saveBtn != null) {
					drawView.setBackgroundColor(Color.TRANSPARENT);
					// A near-black reference gives yiq (1495 + 3522 + 684) / 1000 = 5, so the
					// button text turns white over the dark gradient.
					setButtonTextColors(Color.rgb(5, 6, 6));
					
					if(parentView != null){
						parentView.setBackgroundResource(R.drawable.dark_gradient);
					}
					
					drawView.setBackdrop(drawingBitmap);
				}
			}
		}
	}
}
