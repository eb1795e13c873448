package com.vellevan.collectlibrary.controls;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.vellevan.collectlibrary.R;
import com.vellevan.collectlibrary.helpers.FileUtils;

import java.lang.ref.WeakReference;

/**
 * Shows percent progress while FileUtils.MigrateFilesTask runs. The host activity receives the
 * result through OnMigrationDoneListener.
 */
public class MigrateFilesDialogFragment extends DialogFragment implements FileUtils.MigrateFilesProgressListener {

	private FileUtils.MigrateFilesTask task = null;
	private String initialMessage;
	private String formatString;
	private ProgressDialog dialog;
	private OnMigrationDoneListener mCallback;
	private long totalBytesToMigrate;
	
	// This is how we pass information about migration success/fail
	// back to the activity that launches this dialog.
	// Container Activity must implement this interface
	public interface OnMigrationDoneListener {
		public void migrationSuccessful();
		public void migrationFailedWithError(String errorMessage);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the OnMigrationDoneListener so we can send events to the host
			mCallback = (OnMigrationDoneListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement OnMigrationDoneListener");
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept across a rotation, so the running task still reports here and onAttach points
		// mCallback at the new activity.
		setRetainInstance(true);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The dialog belongs to the activity that is going away; the next onCreateDialog makes one.
		dialog = null;
	}
	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
		// The task starts at most once per fragment instance, even if show is called again.
		if (task == null) {
			startTask();
		}
	}
	private void startTask() {
		// The task holds only a weak reference, so it does not keep this fragment reachable.
		WeakReference<FileUtils.MigrateFilesProgressListener> ref = new WeakReference<FileUtils.MigrateFilesProgressListener>(this);
		task = new FileUtils.MigrateFilesTask(ref);
		task.execute();	
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The same ProgressDialog is returned on every call until the view is destroyed.
		if (dialog == null) {
			
			if (formatString == null) {
				formatString = getActivity().getString(R.string.migration_progress_format);
			}
			if (initialMessage == null) {
				initialMessage = getActivity().getString(R.string.migration_progress_message);
			}
			dialog = new ProgressDialog(getActivity());
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Progress is expressed in percent, from 0 to 100.
			dialog.setMax(100);
			dialog.setProgress(0);
			dialog.setMessage(initialMessage);
			
		}
		return dialog;
	}

	@Override
	public void updateProgress(long numBytes) {
		// Example: 250 of 1000 bytes gives 0.25, which is 25 percent. With a zero total, the float
		// division gives Infinity (cast to Integer.MAX_VALUE), or NaN for 0/0 (cast to 0).
		float ratio = ((float) numBytes) / ((float) totalBytesToMigrate);
		int percent = (int) (ratio * 100);

		if (dialog != null) {
			dialog.setProgress(percent);
		}
	}

	@Override
	public void setTotalBytes(long numBytes) {
		// A new total restarts the bar at 0.
		this.totalBytesToMigrate = numBytes;
		if (dialog != null) {
			dialog.setProgress(0);
		}
	}
	@Override
	public void migrationFailed(String errorMessage) {
		// The host is told first, then the progress dialog is closed.
		if (mCallback != null) {
			mCallback.migrationFailedWithError(errorMessage);
		}
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	@Override
	public void migrationComplete() {
		if (mCallback != null) {
			mCallback.migrationSuccessful();
		}
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
