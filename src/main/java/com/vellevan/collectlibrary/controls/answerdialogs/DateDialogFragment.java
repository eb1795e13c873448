/*
 * Opens the platform date picker at the stored answer, or at today, and sends the picked date to
 * the activity's listener as formatted text. The format is built in onAttach after the base class
 * has copied the arguments, so onCreateDialog can parse answerText with it.
 */
package com.vellevan.collectlibrary.controls.answerdialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import com.vellevan.collectlibrary.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date picker whose answer is stored as text in the datefmt_question_date format.
 */
public class DateDialogFragment extends AnswerDialogFragment implements DatePickerDialog.OnDateSetListener {

	SimpleDateFormat dateFormat;

	public DateDialogFragment() {
		super();
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.dateFormat = new SimpleDateFormat(getString(R.string.datefmt_question_date), Locale.getDefault());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Date currentAnswerDate;
		// An empty or unparsable answer opens the picker at today's date.
		if (!this.answerText.isEmpty()) {
			try {
				currentAnswerDate = this.dateFormat.parse(answerText);
			} catch (ParseException e) {
				currentAnswerDate = new Date();
			}
		} else {
			currentAnswerDate = new Date();
		}

		final Calendar c = Calendar.getInstance();
		c.setTime(currentAnswerDate);
		return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		// Calendar.set keeps the time of day from getInstance; only the fields the format includes
		// reach the answer.
		c.set(year, monthOfYear, dayOfMonth);
		this.answerText = this.dateFormat.format(c.getTime());
		// questionId is passed as the task index.
		if (mCallback != null) {
			// The return value is not used here, so a rejected date does not keep this dialog open
			// the way the base class's OK does.
			mCallback.onAnswer(this.answerText, questionId);
		}
	}

}
