/*
 * Shows a date picker and a time picker in one AlertDialog and keeps both set from a single Date.
 * onAttach builds the combined format. onCreateDialog parses what was entered before a rotation,
 * else the stored answer, into the pickers. OK goes through the base class, which calls
 * captureAnswerFromDialog to read the pickers back into answerText and closes only if the listener
 * accepts.
 */
package com.vellevan.collectlibrary.controls.answerdialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.vellevan.collectlibrary.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time in one dialog (layout datetime_dialog). The answer is stored as text in the
 * datefmt_question_date format, a space, then the datefmt_question_time format.
 */
public class DateTimeDialogFragment extends AnswerDialogFragment {

	SimpleDateFormat dateFormat;
	DatePicker datePicker;
	TimePicker timePicker;

	public DateTimeDialogFragment() {
		super();
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.dateFormat = new SimpleDateFormat(getString(R.string.datefmt_question_date) + " "
				+ getString(R.string.datefmt_question_time), Locale.getDefault());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.datetime_dialog, null);
		datePicker = (DatePicker) view.findViewById(R.id.datePicker);
		timePicker = (TimePicker) view.findViewById(R.id.timePicker);
		// Follows the device's 12- or 24-hour setting for display only; the stored text always
		// uses the fixed time format.
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));

		// An empty or unparsable answer opens the pickers at the current date and time.
		String shown = (currentAnswer != null) ? currentAnswer : answerText;
		Date date;
		try {
			date = shown.isEmpty() ? new Date() : this.dateFormat.parse(shown);
		} catch (ParseException e) {
			date = new Date();
		}
		showDate(date);
		view.findViewById(R.id.nowButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDate(new Date());
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (questionText != null) {
			builder.setTitle(questionText);
		}
		builder.setView(view);
		// Passing this makes the base class's onClick handle OK, and onStart replaces the button's
		// click so a rejected answer leaves the dialog open.
		builder.setPositiveButton(R.string.label_ok, this);
		builder.setNegativeButton(R.string.label_cancel, null);
		return builder.create();
	}

	/**
	 * Used for both the starting value and the Now button, so the date and time are always set
	 * together.
	 */
	private void showDate(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
	}

	@Override
	protected void captureAnswerFromDialog() {
		// Before onCreateDialog has built the pickers, answerText is left as it is.
		if (datePicker != null) {
			Calendar c = Calendar.getInstance();
			// Every field down to the second comes from the pickers or is zeroed, so the current
			// time of day from getInstance does not leak into the answer.
			c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
					timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
			this.answerText = this.dateFormat.format(c.getTime());
		}
	}
}
