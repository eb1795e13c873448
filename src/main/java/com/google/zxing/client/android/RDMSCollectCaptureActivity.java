/*
 * Shows the camera preview and decodes its frames until one holds a barcode. The camera starts
 * once both the surface exists and the activity is resumed: surfaceCreated stores the holder and
 * starts it, and onResume starts it again only when a holder is already stored. onPause and
 * surfaceDestroyed both release it. Each frame comes from a one-shot callback, which is re-armed
 * only after a frame without a barcode, so frames are decoded one at a time.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.vellevan.collectlibrary.CollectApp;

import java.io.IOException;
import java.util.List;

/**
 * Barcode scanner: shows the camera preview and decodes its frames, one at a time, with zxing
 * until one holds a barcode, then returns its text under EXTRA_BARCODE_TEXT with RESULT_OK.
 * Back, or a camera that cannot be opened, returns RESULT_CANCELED.
 */
public class RDMSCollectCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	public static final String EXTRA_BARCODE_TEXT = "BarCodeText";
	/**
	 * One reader serves every frame; it is reset after each attempt.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private Camera camera;
	private SurfaceHolder holder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		SurfaceView preview = new SurfaceView(this);
		setContentView(preview);
		preview.getHolder().addCallback(this);
		preview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CollectApp.activityResumed();
		// On the first resume the surface does not exist yet, so surfaceCreated starts the camera
		// instead.
		if (holder != null) {
			startCamera();
		}
	}

	@Override
	protected void onPause() {
		stopCamera();
		CollectApp.activityPaused();
		super.onPause();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		startCamera();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		this.holder = null;
		stopCamera();
	}

	private void startCamera() {
		// Both onResume and surfaceCreated call this, so a camera already open is kept.
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
			if (camera == null) {
				// no back-facing camera
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			Camera.Parameters parameters = camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			// Continuous focus is set only when the device lists it; otherwise the default focus
			// mode stays.
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// A one-shot callback delivers a single frame; onPreviewFrame asks for the next one.
			camera.setOneShotPreviewCallback(this);
		} catch (IOException e) {
			e.printStackTrace();
			stopCamera();
			setResult(RESULT_CANCELED);
			finish();
		} catch (RuntimeException e) {
			// the camera is in use or not allowed
			e.printStackTrace();
			stopCamera();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void stopCamera() {
		if (camera != null) {
			// The callback is cleared before release so no further frame is requested from this
			// camera.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Decodes the frame's luminance (the preview's default NV21 format starts with it). A frame
	 * without a barcode asks for the next one.
	 */
	public void onPreviewFrame(byte[] data, Camera cam) {
		Camera.Size size = cam.getParameters().getPreviewSize();
		try {
			// The crop is the whole frame: left 0, top 0, full width and height, not mirrored.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
					size.width, size.height, false);
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			Intent intent = new Intent();
			intent.putExtra(EXTRA_BARCODE_TEXT, result.getText());
			setResult(RESULT_OK, intent);
			finish();
		} catch (NotFoundException e) {
			cam.setOneShotPreviewCallback(this);
		} finally {
			// This runs after a hit and after a miss, so the reused reader starts each frame
			// fresh.
			reader.reset();
		}
	}
}
