/*
 * Records video from the default camera and microphone to one fixed file on external storage, then
 * hands that file's path back to the caller. Each surface change builds a fresh MediaRecorder and
 * shows a high or low resolution dialog. Picking a resolution sets the profile, raises the
 * recording flag and calls prepareRecorder, which attaches the preview and starts recording. The
 * done button, or a tap on the preview, stops the recorder, returns the path under EXTRA_URI with
 * RESULT_OK and finishes.
 */
package com.vellevan.collectlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.io.IOException;

public class RecordVideoActivity extends Activity implements View.OnClickListener, SurfaceHolder.Callback{
	public static final String EXTRA_URI = "extra_uri";
    MediaRecorder recorder;
    SurfaceHolder holder;
    /**
     * True from the resolution pick until stop; every stop call here is guarded by it.
     */
    boolean recording = false;
    /**
     * Every run writes to this same path.
     */
    private String fileName;
    private Intent intent;
    private Button doneButton;
    private AlertDialog resolutionOptionsDialog;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        intent = getIntent();
        fileName = Environment.getExternalStorageDirectory() + "/videocapture_tempfile.mp4";

        setContentView(R.layout.video);

        SurfaceView cameraView = (SurfaceView) findViewById(R.id.surface_camera);
        doneButton = (Button) findViewById(R.id.toggleRecordingButton);
        holder = cameraView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        cameraView.setClickable(true);
        cameraView.setOnClickListener(this);
        
        doneButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				// Before a resolution is picked, the button does nothing.
				if (recording) {
					recorder.stop(); 
                    recording = false;

                    // The extra carries the plain file path string, which the caller reads back
                    // from the result intent.
                    intent.putExtra(EXTRA_URI, fileName);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
				}
			}
        });
    }

	@Override
	protected void onResume() {
		super.onResume();
		CollectApp.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CollectApp.activityPaused();
	}

	/**
	 * Runs only after a profile is set. The preview surface must be attached before prepare. If
	 * prepare fails, the activity finishes with no result set, so the caller gets the default
	 * cancelled result.
	 */
	private void prepareRecorder() {
        recorder.setPreviewDisplay(holder.getSurface());
        
        try {
			recorder.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			recording = false;
			finish();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			recording = false;
			finish();
			return;
		}
		doneButton.setVisibility(View.VISIBLE);
        recorder.start();
    }

	public void onClick(View v) {
		if (recording) {
			// Tapping the preview while recording finishes the same way as the done button.
			doneButton.performClick();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Every size or format change restarts the flow: any current recording is stopped and the
		// user is asked for a resolution again.
		showResolutionMenu();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (recording) {
            recorder.stop();
            recording = false;
        }
		// Releases the recorder whether or not a recording was under way.
		recorder.release();
	}

	private void showResolutionMenu() {
		// A new recorder is built on every surface change. Its profile and start wait for the
		// user's resolution choice. Any previous recorder is released first.
		if (recorder != null) {
			if (recording) {
				recorder.stop();
				recording = false;
			}
			recorder.release();
		}
		recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        // Both sources are set before setProfile, which MediaRecorder needs for the profile to
        // apply.
        recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
        recorder.setOutputFile(fileName);
        recorder.setMaxDuration(50000); // 50 seconds
        recorder.setMaxFileSize(5000000); // Approximately 5 megabytes
        
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    CharSequence[] items = {"Hi Res", "Lo Res"};
        items[0] = "Hi Res";
        items[1] = "Lo Res";
        alert.setItems(items, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int item) {
				// Clearing the field keeps the next showResolutionMenu call from dismissing a
				// dialog that is already gone.
				resolutionOptionsDialog.dismiss();
				resolutionOptionsDialog = null;
		        if(item == 0) {
	        		CamcorderProfile cp = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        			recorder.setProfile(cp);
					recording = true;
					prepareRecorder();
		        } else if (item == 1){
	        		CamcorderProfile cp = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
		        	recorder.setProfile(cp);
					recording = true;
					prepareRecorder();
		        }
				
			}
        });
        // If the dialog is still open from an earlier surface change, it is closed so only the
        // newest one stays.
        if(resolutionOptionsDialog != null){
        	resolutionOptionsDialog.dismiss();
        	resolutionOptionsDialog = null;
        }
	    resolutionOptionsDialog = alert.show();
	}
}
