/*
 * A dialog fragment that collects a free-text answer in an EditText. The length cap and input type
 * come from the inherited maxChars and inputType fields, where -1 means unset. onAttach resolves
 * the button labels and onCreateDialog builds the field and the AlertDialog. onResume then
 * attaches this fragment to the OK button, so a press goes through onClick(View) to
 * onClick(dialog, BUTTON_POSITIVE). captureAnswerFromDialog copies the typed text into answerText.
 */
package com.vellevan.collectlibrary.controls.answerdialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.text.method.TextKeyListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.vellevan.collectlibrary.R;

public class TextAnswerDialogFragment extends AnswerDialogFragment implements View.OnClickListener {

	String cancelString;
	String okString;
	EditText input;

	public TextAnswerDialogFragment() {
		super();

	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// -1 means no custom label was set, so the label_ok string is used.
		if (this.positiveButtonId == -1) {
			this.positiveButtonId = R.string.label_ok;
		}
		// Labels are resolved here because getString needs an attached fragment. onCreateDialog
		// uses them later.
		okString = getString(this.positiveButtonId);
		cancelString = getString(R.string.label_cancel);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		input = new EditText(getActivity());
		// A LengthFilter caps typed and pasted text. For example, with maxChars 5 a sixth
		// character is rejected.
		if (maxChars != -1) {
			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxChars) });
		}

		if (inputType != -1) {
			KeyListener keyListener;
			// Any inputType with the TYPE_CLASS_NUMBER bit set gets the numeric listener, for
			// example TYPE_CLASS_NUMBER combined with a decimal flag.
			if ((inputType & InputType.TYPE_CLASS_NUMBER) > 0) {
				keyListener = new TextAnswerNumericKeyListener(inputType);
			} else {
				keyListener = new TextAnswerKeyListener(inputType);
			}

			input.setKeyListener(keyListener);
		}
		int selectionEnd = -1;
		// The first non-empty value wins, in this order: currentAnswer, answerText, defaultAnswer.
		// Each is first cut to maxChars, so with maxChars 3, "12345" becomes "123".
		if (currentAnswer != null && !currentAnswer.isEmpty()) {
			if (maxChars > -1 && currentAnswer.length() > maxChars) {
				currentAnswer = currentAnswer.substring(0, maxChars);
			}

			input.setText(currentAnswer);
			selectionEnd = currentAnswer.length();
		} else if (answerText != null && !answerText.isEmpty()) {
			if (maxChars > -1 && answerText.length() > maxChars) {
				answerText = answerText.substring(0, maxChars);
			}
			input.setText(answerText);
		} else if (defaultAnswer != null && !defaultAnswer.isEmpty()) {
			if (maxChars > -1 && defaultAnswer.length() > maxChars) {
				defaultAnswer = defaultAnswer.substring(0, maxChars);
			}
			input.setText(defaultAnswer);
			selectionEnd = defaultAnswer.length();
		}

		// Only currentAnswer and defaultAnswer are fully selected, so typing replaces them. A
		// restored answerText leaves selectionEnd at -1, and nothing is selected.
		if (selectionEnd > 0) {
			this.input.setSelection(0, selectionEnd);
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		if (this.questionText != null) {
			alert.setMessage(questionText);
		}
		alert.setView(input);
		// Both buttons start without listeners. The positive button gets its real handler in
		// onResume, after the dialog exists.
		alert.setNegativeButton(cancelString, null);
		alert.setPositiveButton(okString, null);

		final AlertDialog d = alert.create();
		// Show the keyboard as soon as the dialog opens
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		return d;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Setting the button's own listener replaces the one AlertDialog installed, so pressing OK
		// no longer dismisses the dialog by itself.
		final AlertDialog d = (AlertDialog) this.getDialog();
		if (d != null) {
			Button okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
			if (okButton != null) {
				okButton.setOnClickListener(this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		Dialog d = this.getDialog();
		if (d != null) {
			onClick(d, DialogInterface.BUTTON_POSITIVE);
		}
	}

	@Override
	protected void captureAnswerFromDialog() {
		if (this.input != null) {
			// Reads the EditText only if onCreateDialog has created it.
			this.answerText = this.input.getText().toString();
		}
	}

	/**
	 * A text key listener with no capitalization and no autotext. It reports the requested
	 * inputType so the soft keyboard matches it.
	 */
	private static class TextAnswerKeyListener extends TextKeyListener {
		private int textInputType;

		public TextAnswerKeyListener(int textInputType) {
			super(TextKeyListener.Capitalize.NONE, false);
			this.textInputType = textInputType;
		}

		/**
		 * This constructor leaves textInputType at 0.
		 */
		public TextAnswerKeyListener(android.text.method.TextKeyListener.Capitalize cap, boolean autotext) {
			super(cap, autotext);
		}

		@Override
		public int getInputType() {
			return this.textInputType;
		}

	}

	private static class TextAnswerNumericKeyListener extends NumberKeyListener {
		private int textInputType;

		public TextAnswerNumericKeyListener(int textInputType) {
			super();
			this.textInputType = textInputType;
		}

		@Override
		public int getInputType() {
			return this.textInputType;
		}

		@Override
		protected char[] getAcceptedChars() {
			// Only these characters are accepted, so letters and other symbols are dropped as they
			// are typed.
			return new char[] { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '.', '-' };
		}

	}
}
