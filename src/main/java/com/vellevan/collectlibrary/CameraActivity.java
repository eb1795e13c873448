/*
 * Runs a full-screen capture screen that writes one JPEG photo to the path passed as the file_name
 * extra. onCreate opens the default camera on a worker thread and posts to doneOpenCameraHandler,
 * so setupCamera builds the preview view and buttons on the UI thread. surfaceChanged then applies
 * sizes and quality and starts the preview. A snap optionally autofocuses, takes the picture, and
 * SavePhotoTask re-encodes and saves it off the UI thread before finishing with RESULT_OK. Camera
 * failures go through handleCameraException or showCameraErrorAndFinish, which show a dialog and
 * finish with RESULT_CANCELED; pausing releases the camera and finishes too.
 */
package com.vellevan.collectlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.vellevan.collectlibrary.helpers.AppHelper;
import com.vellevan.collectlibrary.helpers.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Acts as its own touch listener for pinch zoom and as the SurfaceHolder callback registered by
 * CameraView, so surface lifecycle events drive preview start and camera release.
 */
public class CameraActivity extends Activity implements View.OnTouchListener, SurfaceHolder.Callback {

    /**
     * Minimum current finger span, in pixels, before a pinch changes the zoom; gestures with
     * smaller spans are ignored.
     */
    private static final float ZOOM_THRESHOLD = 10f;
    private static final String CAMERA_SERVICE_FAILURE = "Fail to connect to camera service";

    public static final String INTENT_EXTRA_FILENAME = "file_name";
    public static final String INTENT_EXTRA_RESOLUTION = "resolution";
    /**
     * Result code set when Camera.open throws, before the activity finishes from the opener
     * thread.
     */
    public static final int CAMERA_ERROR = -99;

    private android.hardware.Camera mCamera = null;
    private Bitmap mBitmap = null;
    private String mFilename = "";

    /**
     * Becomes true only after CameraView.startPreview succeeds; snapPicture ignores presses until
     * then.
     */
    private boolean cameraReady = false;
    /**
     * Once set by handleCameraException, surfaceChanged no longer restarts the preview.
     */
    private boolean cameraError = false;
    private boolean paused = false;
    /**
     * Set by the first accepted snap and never cleared, so each instance captures at most one
     * picture.
     */
    private boolean screenPress = false;
    /**
     * Toggled by the autofocus button; when true, snapPicture focuses before firing the shutter.
     */
    private boolean autoFocus = false;
    /**
     * Passed both to Camera.Parameters and to Bitmap.compress; onCreate maps resolution 1 to 64
     * and 2 to 32, and any other value keeps 75.
     */
    private int jpegQuality = 75;

    private ScaleGestureDetector zoomDetector;
    /**
     * Upper bound for zoom steps, read only when the camera reports zoom support.
     */
    private int maxZoom;

    private CameraView mCameraView;
    private FrameLayout parentFrame;

    List<Camera.Size> supportedPreviewSizes;
    List<Camera.Size> supportedPictureSizes;
    private Camera.Size previewSize; // holds the dimension of the preview image
    private Camera.Size bestPictureSize;

    /**
     * Built with the no-argument Handler constructor while the activity is created on the main
     * thread, so setupCamera runs on the UI thread even though the message is sent from the opener
     * thread.
     */
    private Handler doneOpenCameraHandler = new Handler() {
        public void handleMessage(Message msg) {
            setupCamera();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.applySharedTheme(this);

        int selectedRes = 0;
        // Saved instance state takes precedence over the launching intent; with no saved state and
        // no extras, mFilename stays empty and selectedRes stays 0.
        if (savedInstanceState != null) {
            mFilename = savedInstanceState.getString(INTENT_EXTRA_FILENAME);
            selectedRes = savedInstanceState.getInt(INTENT_EXTRA_RESOLUTION);
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
               mFilename = extras.getString(INTENT_EXTRA_FILENAME);
               selectedRes = extras.getInt(INTENT_EXTRA_RESOLUTION);
            }
        }

        if (selectedRes == 1) {
            jpegQuality = 64;
        } else if (selectedRes == 2) {
            jpegQuality = 32;
        }

        // Window features must be requested before setContentView adds content, otherwise
        // requestWindowFeature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.camera_layout);
        parentFrame = (FrameLayout)findViewById(R.id.cameraFrame);

        String status = getString(R.string.connecting_to_camera);
        if (status != null) {
            setStatus(status);
        }

        //open camera on a background thread, then set it up on the UI thread
        Thread background = new Thread(new Runnable() {
            public void run() {
                // On failure, finish is called from this worker thread; openCamera has already set
                // CAMERA_ERROR as the result.
                boolean okCamera = openCamera();
                if (!okCamera) {
                    finish();
                } else {
                    Message msgObj = doneOpenCameraHandler.obtainMessage();
                    doneOpenCameraHandler.sendMessage(msgObj);
                }
            }
        });
        background.start();
    }

    private void setStatus(String text) {
        TextView statusText = (TextView) findViewById(R.id.statusText);
        if (statusText != null && text != null) {
            statusText.setText(text);
        }
    }

    /**
     * Validates camera capabilities, then builds the preview view and controls. Each failed check
     * shows the error dialog and returns before any view is added. It runs only after openCamera
     * succeeded, so mCamera is non-null on entry.
     */
    private void setupCamera() {
        String status = getString(R.string.setting_camera_parameters);
        setStatus(status);
        Camera.Parameters cameraParams = mCamera.getParameters();
        supportedPreviewSizes = cameraParams.getSupportedPreviewSizes();
        if (supportedPreviewSizes == null || supportedPreviewSizes.isEmpty()) {
            showCameraErrorAndFinish(R.string.camera_error_no_supported_preview_sizes);
            return;
        }
        supportedPictureSizes = cameraParams.getSupportedPictureSizes();
        if (supportedPictureSizes == null || supportedPictureSizes.isEmpty()) {
            showCameraErrorAndFinish(R.string.camera_error_no_supported_picture_sizes);
            return;
        }


        // Compares available storage with the pixel count of the largest picture size, for example
        // 3264 x 2448 gives 7,990,272. The -1 bounds mean no size is filtered out.
        long available = FileUtils.getAvailableStorage();
        Camera.Size maxPicSize = calculateLargestSize(supportedPictureSizes, -1, -1);
        long maxPictureSize = maxPicSize.width * maxPicSize.height;
        if (available < maxPictureSize) {
            showCameraErrorAndFinish(R.string.error_not_enough_storage);
            return;
        }

        String focusMode = cameraParams.getFocusMode();
        boolean zoomSupported = cameraParams.isZoomSupported();

        // Pinch zoom is wired only when supported, so zoomDetector otherwise stays null and
        // onTouch ignores events.
        if (zoomSupported) {
            zoomDetector = new ScaleGestureDetector(this, new ScaleListener());
            parentFrame.setOnTouchListener(this);
            maxZoom = cameraParams.getMaxZoom();
        }

        mCameraView = new CameraView(this);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int displayWidth = metrics.widthPixels;
        int displayHeight = metrics.heightPixels;

        // Picks the largest preview size strictly smaller than the display in both dimensions. On
        // a 1280 x 720 display offering 1280 x 720, 960 x 540 and 640 x 480, the first is skipped
        // and 960 x 540 wins. A null result means every size was filtered out.
        previewSize = calculateLargestSize(supportedPreviewSizes, displayWidth, displayHeight);
        if (previewSize == null || previewSize.width <= 0 || previewSize.height <= 0) {
            showCameraErrorAndFinish(R.string.camera_error_preview_size_invalid);
            return;
        }
        AppHelper.saveCameraPreview(this, previewSize.width, previewSize.height);

        // The preview view is sized exactly to previewSize and centered, so the image is not
        // stretched to fill the screen.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(previewSize.width,
            previewSize.height);
        params.gravity = Gravity.CENTER;
        mCameraView.setLayoutParams(params);

        RelativeLayout buttonLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ImageButton snapButton = (ImageButton)getLayoutInflater().inflate(R.layout.camera_button, parentFrame, false);
        RelativeLayout.LayoutParams snapParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        snapParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (snapButton != null) {
            snapButton.setLayoutParams(snapParams);
            buttonLayout.addView(snapButton);
            snapButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    snapPicture();
                }
            });
        }
        // The autofocus toggle appears only when the current focus mode is auto or macro, the same
        // modes snapPicture checks before calling autoFocus.
        if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) ||
                focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
            ImageButton autoFocusButton = new ImageButton(this);
            autoFocusButton.setBackgroundResource(R.drawable.autofocus_off_white);
            RelativeLayout.LayoutParams focusParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
            focusParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.LayoutParams.MATCH_PARENT);
            autoFocusButton.setLayoutParams(focusParams);
            buttonLayout.addView(autoFocusButton);
            autoFocusButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ImageButton btn = (ImageButton)v;
                    autoFocus = !autoFocus;
                    if (autoFocus) {
                        btn.setBackgroundResource(R.drawable.autofocus_on_white);
                    } else {
                        btn.setBackgroundResource(R.drawable.autofocus_off_white);
                    }
                }
            });

        }

        // Attaching mCameraView creates its surface, whose surfaceChanged callback starts the
        // preview. The button layout is added afterwards, so it draws on top of the preview.
        parentFrame.addView(mCameraView);
        parentFrame.addView(buttonLayout);
        hideProgress();
    }

    private void hideProgress() {
        View statusText = findViewById(R.id.statusText);
        if (statusText != null) {
            statusText.setVisibility(View.GONE);
        }
        View progress = findViewById(R.id.progressBar);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    private void showProgress(String status) {
        TextView statusText = (TextView) findViewById(R.id.statusText);
        if (statusText != null) {
            statusText.setText(status);
            statusText.setVisibility(View.VISIBLE);
        }
        View progress = findViewById(R.id.progressBar);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels autofocus and clears the preview callback before stopping and releasing. It then
     * nulls mCamera, so repeated calls from onPause, surfaceDestroyed and openCamera do nothing.
     */
    private void releaseCameraAndPreview() {
        if (mCamera != null) {
            mCamera.cancelAutoFocus();
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private boolean openCamera() {
        releaseCameraAndPreview();
        try {
            // Camera.open with no argument opens the first back-facing camera and returns null if
            // there is none, which also makes this method return false.
            mCamera = android.hardware.Camera.open();
        } catch (Exception e) {
            mCamera = null;
            setResult(CAMERA_ERROR);
        }
        return (mCamera != null);
    }

    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    /**
     * Called after every surface format or size change; the preview start is skipped once an error
     * has occurred or the activity has paused.
     */
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        if (!cameraError && !paused) {
            startPreview();
        }
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        releaseCameraAndPreview();
    }

    /**
     * Releases the camera without stopping the preview, then picks a message. The camera-service
     * prefix gets its own string, other messages are formatted into error_camera_open, and a null
     * message falls back to the generic dialog text.
     */
    private void handleCameraException(Exception e) {
        cameraError = true;
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        String eMessage = e.getMessage();
        if (eMessage != null) {
            if (eMessage.startsWith(CAMERA_SERVICE_FAILURE)) {
                showCameraErrorAndFinish(R.string.error_camera_service);
            } else {
                int resId = R.string.error_camera_open;
                showCameraErrorAndFinish(resId, eMessage);
            }
        } else {
            showCameraErrorAndFinish(null);
        }
    }

    private void showCameraErrorAndFinish(int formatStringResource, String argument) {
        String errorString = getString(formatStringResource, argument);
        showCameraErrorAndFinish(errorString);
    }

    private void showCameraErrorAndFinish(int resourceId) {
        String errorString = getString(resourceId);
        showCameraErrorAndFinish(errorString);
    }

    /**
     * Builds the error dialog; only pressing OK sets RESULT_CANCELED and finishes. res comes from
     * CollectApp, so setCollectApp must have run before this is shown.
     */
    private void showCameraErrorAndFinish(String errorString) {
        Resources res = CollectApp.getCollectResources();
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        if (errorString != null && !errorString.isEmpty()) {
            dlg.setMessage(errorString);
        } else {
            String genericError = getString(R.string.camera_error_dialog_message);
            dlg.setMessage(genericError);
        }
        String errorTitle = getString(R.string.camera_error_dialog_title);
        dlg.setTitle(errorTitle);
        dlg.setNeutralButton(res.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        dlg.show();
    }

    /**
     * Returns the size with the largest width * height area, or null when the list is null or
     * empty or every size is filtered. Positive bounds exclude any size that reaches either bound.
     * On ties the earlier size is kept, because only a strictly greater area replaces it.
     */
    private Camera.Size calculateLargestSize(List<Camera.Size> sizeList, int maxWidth, int maxHeight) {
        Camera.Size largest = null;
        if (sizeList != null && !sizeList.isEmpty()) {
            long largestArea = 0;
            boolean checkMax = (maxWidth > 0 && maxHeight > 0);
            for (Camera.Size size : sizeList) {
                if (checkMax) {
                    if (size.width >= maxWidth || size.height >= maxHeight) {
                        continue;
                    }
                }
                if (largest == null) {
                    largest = size;
                    largestArea = (largest.width * largest.height);
                } else {
                    long currentArea = (size.width * size.height);
                    if (currentArea > largestArea) {
                        largestArea = currentArea;
                        largest = size;
                    }
                }
            }
        }
        return largest;
    }

    private String getSizeString(Camera.Size size) {
        return size.width + " x " + size.height;
    }

    @Override
    public void onDestroy() {
        // Repeats the release sequence in case the camera is still held, then frees the bitmap.
        if (mCamera != null) {
            mCamera.cancelAutoFocus();
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mCameraView != null) {
            mCameraView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CollectApp.activityResumed();
    }

    /**
     * Every pause releases the camera and finishes the activity, so leaving the screen abandons
     * the capture. The paused flag stops surfaceChanged from restarting the preview meanwhile.
     */
    @Override
    public void onPause() {
        super.onPause();
        CollectApp.activityPaused();
        paused = true;
        releaseCameraAndPreview();
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mCameraView != null) {
            mCameraView = null;
        }
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    private void snapPicture() {
        // These guards allow only one shutter per instance, and only once the preview is running.
        // The autofocus callback fires the shutter whether or not focusing succeeded. Exceptions
        // from reading parameters or from autoFocus go to handleCameraException.
        if (mCamera != null && cameraReady && !screenPress) {
            screenPress = true;
            try {
                String focusMode = mCamera.getParameters().getFocusMode();
                if (autoFocus && (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) ||
                        focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO))) {
                    mCamera.autoFocus(new Camera.AutoFocusCallback() {
                        public void onAutoFocus(boolean success, Camera camera) {
                            cameraShutter();
                        }
                    });

                } else {
                    cameraShutter();
                }
            } catch (Exception e) {
                handleCameraException(e);
            }
        }
    }

    public void cameraShutter() {
        //Disable the on-click listener
        parentFrame.setOnClickListener(null);
        try {
            // Only the JPEG callback is supplied; the shutter and raw callbacks are null, so
            // pictureCallback receives the compressed bytes.
            mCamera.takePicture(null, null, pictureCallback);
        } catch (Exception e) {
            handleCameraException(e);
        }
    }

    /**
     * Hands the JPEG bytes to SavePhotoTask, so decoding and file writing happen off the UI
     * thread.
     */
    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            new SavePhotoTask().execute(data);
        }
    };

    class SavePhotoTask extends AsyncTask<byte[], String, Boolean> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the save: it stops the preview, removes the preview
            // view, and shows the saving progress text.
            if (mCamera != null) {
                mCamera.stopPreview();
            }
            if (parentFrame != null && mCameraView != null) {
                parentFrame.removeView(mCameraView);
            }
            String status = getString(R.string.progress_saving_image);
            showProgress(status);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            setStatus("");
            if (success) {
                setResult(RESULT_OK);
                finish();
            } else {
                int resId = R.string.camera_error_dialog_message;
                showCameraErrorAndFinish(resId);
            }
        }

        @Override
        protected Boolean doInBackground(byte[]... jpeg) {
            Boolean b;
            File photo = new File(mFilename);
            if (photo.exists()) {
                photo.delete();
            }
            String path = photo.getAbsolutePath();
            boolean retValue;
            try {
                retValue = decodeAndSaveImage(path, jpeg[0]);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            if (!retValue) {
                try {
                    FileOutputStream fos = new FileOutputStream(path);
                    fos.write(jpeg[0]);
                    fos.close();
                    b = true;
                } catch (java.io.IOException e) {
                    Log.e("SavePhotoTask", "Exception in photoCallback", e);
                    b = false;
                }
            } else {
                b = true;
            }
            return b;
        }

        /**
         * Opens the output before decoding, so the file exists even if decoding fails. A null
         * decode or an OutOfMemoryError returns false, and the caller then overwrites the file
         * with the raw bytes. A failed close also returns false.
         */
        private boolean decodeAndSaveImage(String destFilePath, byte[] data) throws FileNotFoundException {
            boolean saved = true;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPurgeable = true;
            FileOutputStream out = new FileOutputStream(destFilePath);
            Bitmap b;
            try {
                b = BitmapFactory.decodeByteArray(data, 0, data.length);
                // undecodable data: let the caller write the raw bytes instead
                if (b == null) {
                    return false;
                }
                b.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
            } catch (OutOfMemoryError e) {
                Log.d("MARLO", "SavePhotoTask.decodeAndSaveImage - OutOfMemoryError ");
                return false;
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e("SavePhotoTask", "Exception closing output", e);
                    saved = false;
                }
            }
            // Reached only after a successful compress, so b is non-null here.
            b.recycle();
            return saved;
        }
    }

    /**
     * Chooses a picture size whose aspect ratio matches the preview's. The first exact match is
     * returned at once; otherwise the closest ratio wins. For a 960 x 540 preview (1.778), 3264 x
     * 2448 (1.333) loses to 1920 x 1080 (1.778), which is returned. The result is null when the
     * preview size or the list is missing.
     */
    private Camera.Size getBestPictureSize() {
        Camera.Size bestSize = null;
        if (previewSize != null && supportedPictureSizes != null && !supportedPictureSizes.isEmpty()) {
            double px = previewSize.width;
            double py = previewSize.height;
            double preValue = (double) px / py;
            // check for the best picture size for preview image size
            double min = Double.MAX_VALUE;
            for (Camera.Size size : supportedPictureSizes) {
                Double pictureValue = (double) size.width / (double) size.height;
                if (pictureValue.doubleValue() == preValue) {
                    return size;
                } else if (Math.abs(pictureValue.doubleValue() - preValue) < min) {
                    min = Math.abs(pictureValue.doubleValue() - preValue);
                    bestSize = size;
                }
            }
        }
        return bestSize;
    }

    /**
     * Parameters are applied before the preview starts. If a setter fails, the camera is released,
     * and the remaining setters and CameraView.startPreview then find mCamera null and do nothing.
     */
    private void startPreview() {
        bestPictureSize = getBestPictureSize();
        setPictureParameters(previewSize, bestPictureSize, ImageFormat.JPEG, jpegQuality);
        mCameraView.startPreview();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }


    /**
     * Always returns true, so the frame keeps receiving the whole touch stream the scale detector
     * needs.
     */
    public boolean onTouch(View v, MotionEvent rawEvent) {
        if (mCamera != null && zoomDetector != null) {
            zoomDetector.onTouchEvent(rawEvent);
        }
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float span = detector.getCurrentSpan();
            float previousSpan = detector.getPreviousSpan();
            // Zoom moves in whole steps per scale event. Spreading with ratio 1.05 rounds to +1,
            // while pinching with ratio 0.95 becomes -1.9 and rounds to -2. A ratio of exactly 1.0
            // still adds one step. The previousSpan check avoids dividing by zero, and the result
            // is clamped to 0..maxZoom.
            if (previousSpan != 0.0f && span > ZOOM_THRESHOLD) {
                float scale = span / previousSpan;
                if (scale < 1.0f) {
                    scale *= -2.0f;
                }
                int intscale = Math.round(scale);
                int newZoom = intscale + getCurrentZoom();
                if (newZoom < 0) {
                    newZoom = 0;
                } else if (newZoom > maxZoom) {
                    newZoom = maxZoom;
                }
                setCurrentZoom(newZoom);
            }
            return true;
        }
    }

    private void setPreviewSize(Camera.Size pSize) {
        if (mCamera != null && pSize != null) {
            try {
                Camera.Parameters cameraParams = mCamera.getParameters();
                cameraParams.setPreviewSize(pSize.width, pSize.height);
                mCamera.setParameters(cameraParams);                } catch (Exception e) {
                handleCameraException(e);
            }
        }
    }

    private void setPictureSize(Camera.Size pSize) {
        if (mCamera != null && pSize != null) {
            try {
                Camera.Parameters cameraParams = mCamera.getParameters();
                cameraParams.setPictureSize(pSize.width, pSize.height);
                mCamera.setParameters(cameraParams);                } catch (Exception e) {
                handleCameraException(e);
            }
        }
    }

    private void setJpegQuality(int quality) {
        if (mCamera != null) {
            try {
                Camera.Parameters cameraParams = mCamera.getParameters();
                cameraParams.setJpegQuality(quality);
                mCamera.setParameters(cameraParams);
            } catch (Exception e) {
                handleCameraException(e);
            }
        }
    }

    private void setPictureFormat(int pictureFormat) {
        if (mCamera != null) {
            try {
                Camera.Parameters cameraParams = mCamera.getParameters();
                cameraParams.setPictureFormat(pictureFormat);
                mCamera.setParameters(cameraParams);
            } catch (Exception e) {
                handleCameraException(e);
            }
        }
    }

    /**
     * Applied in the order preview size, picture size, format, then quality; each setter does its
     * own get and set round trip on the parameters.
     */
    private void setPictureParameters(Camera.Size previewSize, Camera.Size pictureSize, int pictureFormat,
        int jpegQuality) {
        setPreviewSize(previewSize);
        setPictureSize(pictureSize);
        setPictureFormat(pictureFormat);
        setJpegQuality(jpegQuality);
    }

    /**
     * Read-modify-write of the camera parameters; the scale listener clamps the value to
     * 0..maxZoom before calling this.
     */
    private void setCurrentZoom(int zoom) {
        if (mCamera != null) {
            Camera.Parameters cameraParams = mCamera.getParameters();
            cameraParams.setZoom(zoom);
            mCamera.setParameters(cameraParams);
        }
    }

    private int getCurrentZoom() {
        int zoom = 0;
        if (mCamera != null) {
            Camera.Parameters cameraParams = mCamera.getParameters();
            zoom = cameraParams.getZoom();
        }
        return zoom;
    }

    /**
     * Preview surface that registers the activity as its holder callback, so surfaceChanged and
     * surfaceDestroyed drive preview start and camera release.
     */
    class CameraView extends SurfaceView {
        private SurfaceHolder holder = null;

        public CameraView(Context context) {
            super(context);
            if (!isInEditMode()) {
                holder = getHolder();
                if (holder != null) {
                    holder.addCallback(CameraActivity.this);
                    // Before Honeycomb, a surface receiving camera preview frames had to use the
                    // push-buffers type.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                    }
                }
            }
        }

        /**
         * cameraReady becomes true only when both camera calls succeed; an IOException from
         * setPreviewDisplay goes to handleCameraException.
         */
        public void startPreview() {
            if (mCamera != null) {
                try {
                    mCamera.setPreviewDisplay(holder);
                    mCamera.startPreview();
                    cameraReady = true;
                } catch (IOException e) {
                    handleCameraException(e);
                }
            }
        }
    }
}
