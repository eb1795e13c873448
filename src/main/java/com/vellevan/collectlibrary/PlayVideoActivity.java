/*
 * Plays, full screen in landscape with standard media controls, the video whose path arrives in
 * the FILE_NAME extra. When playback completes it finishes with RESULT_OK.
 */
package com.vellevan.collectlibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

/*
 * Manages playback of a video file using a native
 * video playback service.
 */
public class PlayVideoActivity extends Activity {

	private VideoView mVideoView;

	private String videoFileName;

	private Intent intent;
	/**
	 * This is the extra key whose string value is passed to the VideoView as a file path.
	 */
	public static final String FILE_NAME = "file_name";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.play_video);
		intent = getIntent();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		mVideoView = (VideoView) findViewById(R.id.videoView);
		System.gc();
		Intent i = getIntent();
		// The activity expects the launching intent to carry extras that include FILE_NAME.
		videoFileName = i.getExtras().getString(FILE_NAME);
		mVideoView.setVideoPath(videoFileName);
		mVideoView.setMediaController(new MediaController(this));
		mVideoView.requestFocus();
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The launching intent itself is returned as the result data.
				setResult(RESULT_OK, intent);
				finish();
			}
		} );
		mVideoView.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This notifies CollectApp of the resume, paired with activityPaused in onPause.
		CollectApp.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CollectApp.activityPaused();
	}

}
