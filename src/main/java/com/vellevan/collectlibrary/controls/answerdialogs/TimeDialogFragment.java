/*
 * A dialog fragment that collects a time answer with a TimePickerDialog and stores it as text in
 * the datefmt_question_time format. onAttach builds the formatter. onCreateDialog parses the
 * existing answerText to preset the picker. onTimeSet formats the chosen time back into answerText
 * and passes it to mCallback with questionId.
 */
package com.vellevan.collectlibrary.controls.answerdialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.vellevan.collectlibrary.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeDialogFragment extends AnswerDialogFragment implements TimePickerDialog.OnTimeSetListener {

	SimpleDateFormat dateFormat;

	public TimeDialogFragment() {
		super();
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.dateFormat = new SimpleDateFormat(getString(R.string.datefmt_question_time), Locale.getDefault());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Date currentAnswerDate;
		// answerText is dereferenced here, so it must not be null. Text that cannot be parsed,
		// like an empty answer, falls back to the current time.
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
		final int hour = c.get(Calendar.HOUR_OF_DAY);
		final int minute = c.get(Calendar.MINUTE);
		// Create a new instance of TimePickerDialog and return it
		return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

		// Starts from the current date and time and replaces only the hour and minute. The other
		// fields stay as they are now, and the format string decides which of them appear.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hourOfDay);
		c.set(Calendar.MINUTE, minute);
		Date date = c.getTime();
		this.answerText = this.dateFormat.format(date.getTime());
		if (mCallback != null) {
			mCallback.onAnswer(this.answerText, questionId);
		}
	}

}
