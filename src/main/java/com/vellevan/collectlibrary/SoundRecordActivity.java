/*
 * Drives one MediaRecorder through a single recording. The first click sets it up and starts it,
 * and a tick posted once a second on the activity's Handler updates the elapsed time. The second
 * click stops it and hands the file back. The recorder field is the state both clicks share: null
 * means idle, non-null means recording, and onDestroy releases any recorder still held. Each
 * failure path goes through cancel, which deletes the file and finishes the activity.
 */
package com.vellevan.collectlibrary;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.vellevan.collectlibrary.helpers.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Records audio into the temporary audio file. The start button starts the recording and shows
 * the elapsed minutes and seconds; pressed again (it then reads Done) it stops and returns the
 * file's path under EXTRA_URI with RESULT_OK. Back, or a recorder failure, returns
 * RESULT_CANCELED.
 */
public class SoundRecordActivity extends Activity implements View.OnClickListener {
	public static final String EXTRA_URI = "extra_uri";
	private MediaRecorder recorder;
	private File audioFile;
	private long startTime;
	private Button startButton;
	private TextView minuteText;
	private TextView secondText;
	private final Handler timerHandler = new Handler();

	private final Runnable timerTick = new Runnable() {
		public void run() {
			// elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes;
			// for example 125000 ms gives 125 s, shown as 02 and 05.
			long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
			minuteText.setText(String.format(Locale.US, "%02d", seconds / 60));
			secondText.setText(String.format(Locale.US, "%02d", seconds % 60));
			// Each tick reposts itself, so the loop runs until removeCallbacks in stopRecording or
			// onDestroy.
			timerHandler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_sound);

		startButton = (Button) findViewById(R.id.startButton);
		minuteText = (TextView) findViewById(R.id.minute);
		secondText = (TextView) findViewById(R.id.second);
		startButton.setText(R.string.label_start);
		startButton.setOnClickListener(this);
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

	@Override
	protected void onDestroy() {
		// A recording still running when the screen goes away is dropped.
		timerHandler.removeCallbacks(timerTick);
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		super.onDestroy();
	}

	public void onClick(View v) {
		if (recorder == null) {
			startRecording();
		} else {
			stopRecording();
		}
	}

	private void startRecording() {
		audioFile = FileUtils.getTempAudioFile();
		if (audioFile == null) {
			cancel();
			return;
		}
		// MediaRecorder needs this order (source, format, encoder, file, prepare, start); a call
		// in the wrong state throws IllegalStateException, which the RuntimeException branch
		// catches.
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(audioFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			e.printStackTrace();
			cancel();
			return;
		} catch (RuntimeException e) {
			e.printStackTrace();
			cancel();
			return;
		}
		// The clock starts only after start succeeds, so the first tick shows 00:00.
		startTime = SystemClock.elapsedRealtime();
		timerHandler.post(timerTick);
		startButton.setText(R.string.label_done);
	}

	private void stopRecording() {
		timerHandler.removeCallbacks(timerTick);
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop fails when nothing was recorded yet
			e.printStackTrace();
			cancel();
			return;
		}
		// Nulling the field after release keeps onDestroy from releasing the recorder a second
		// time.
		recorder.release();
		recorder = null;

		// The result rides on the intent that launched this activity, so the caller's own extras
		// come back alongside the path.
		Intent intent = getIntent();
		intent.putExtra(EXTRA_URI, audioFile.getAbsolutePath());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Also reached before any recorder exists, when no temp file is given; a recorder created
	 * before a failed start is released later by onDestroy.
	 */
	private void cancel() {
		if (audioFile != null) {
			audioFile.delete();
		}
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
}
