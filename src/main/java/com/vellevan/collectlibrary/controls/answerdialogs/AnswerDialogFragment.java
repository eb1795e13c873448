package com.vellevan.collectlibrary.controls.answerdialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

/**
 * Base of the answer dialogs. The question comes in the arguments (maxChars, positiveButtonId,
 * questionId, answerText, questionText, defaultAnswer, inputType; -1 means "not set" for the
 * numbers), which onAttach copies into the fields, so subclasses can use them from their own
 * onAttach on. The answer goes to the activity's OnAnswerListener with questionId as the task
 * index.
 */
public abstract class AnswerDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	private static final String KEY_CURRENT_ANSWER = "currentAnswer";

	protected int maxChars;
	protected int positiveButtonId;
	protected int inputType;
	protected int questionId;
	/** The answer when the dialog opened; the new answer once it is captured. Never null. */
	protected String answerText;
	/** What the user had entered before the dialog was rebuilt (rotation), or null. */
	protected String currentAnswer;
	protected String defaultAnswer;
	protected String questionText;
	protected OnAnswerListener mCallback;

	public AnswerDialogFragment() {
		super();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallback = (activity instanceof OnAnswerListener) ? (OnAnswerListener) activity : null;

		Bundle args = getArguments() != null ? getArguments() : Bundle.EMPTY;
		maxChars = args.getInt("maxChars", -1);
		positiveButtonId = args.getInt("positiveButtonId", -1);
		inputType = args.getInt("inputType", -1);
		questionId = args.getInt("questionId", -1);
		answerText = args.getString("answerText", "");
		defaultAnswer = args.getString("defaultAnswer");
		questionText = args.getString("questionText");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			currentAnswer = savedInstanceState.getString(KEY_CURRENT_ANSWER);
		}
	}

	/**
	 * Keeps what is entered so far; answerText itself stays the answer the dialog opened with.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		String openedWith = answerText;
		captureAnswerFromDialog();
		outState.putString(KEY_CURRENT_ANSWER, answerText);
		answerText = openedWith;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		View positive = dialog != null ? dialog.findViewById(android.R.id.button1) : null;
		// The pickers' own OK hands the picked value on, so their button keeps its listener.
		if (positive != null && !(dialog instanceof DatePickerDialog) && !(dialog instanceof TimePickerDialog)) {
			positive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnswerDialogFragment.this.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
				}
			});
		}
	}

	/**
	 * OK hands the captured answer to the listener. The dialog closes only when the listener
	 * accepts the answer (onAnswer returns false when it shows an error instead).
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			captureAnswerFromDialog();
			if (mCallback == null || mCallback.onAnswer(answerText, questionId)) {
				dismiss();
			}
		}
	}

	/**
	 * Copies the answer shown in the dialog into answerText. Dialogs that answer through their own
	 * callback leave it as it is.
	 */
	protected void captureAnswerFromDialog() {
	}
}
