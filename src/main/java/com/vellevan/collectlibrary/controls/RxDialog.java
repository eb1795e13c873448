/*
 * Builds a form with one number picker or spinner per part and turns it into one comma-separated
 * answer and back again. getAnswer joins the pickers' values with the spinners' selected items.
 * setAnswer splits a stored answer and points each control at the matching entry of the same
 * arrays that fill the spinners, so those arrays serve both directions.
 */
package com.vellevan.collectlibrary.controls;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.vellevan.collectlibrary.R;

/**
 * Edits a prescription answer: dosage (amount and unit), frequency, duration (amount and unit),
 * site and time of day. The answer text reads "2 mg, twice a day, 7 days, oral, morning". Save
 * reports the text and leaves closing to the listener, so a rejected answer can be corrected;
 * Cancel and back report null and close the dialog.
 */
public class RxDialog extends Dialog implements View.OnClickListener {

	public interface OnAnswerEventListener {
		void answerEvent(String answer);
	}

	/**
	 * setAnswer splits on this, so it expects no entry of the arrays below to contain it; an
	 * answer with an extra separator would split into more than five parts and be ignored.
	 */
	private static final String SEPARATOR = ", ";
	private static final String[] DOSAGE_UNITS = { "mg", "g", "mcg", "ml", "units", "tablets", "capsules", "drops",
			"puffs" };
	private static final String[] FREQUENCIES = { "once", "once a day", "twice a day", "three times a day",
			"four times a day", "every 4 hours", "every 6 hours", "every 8 hours", "as needed" };
	private static final String[] DURATION_UNITS = { "days", "weeks", "months" };
	private static final String[] SITES = { "oral", "intravenous", "intramuscular", "subcutaneous", "topical",
			"inhaled", "rectal", "eye", "ear", "nasal" };
	private static final String[] TIMES = { "any time", "morning", "noon", "evening", "bedtime", "before meals",
			"after meals" };

	private NumberPicker pickerDosage;
	private Spinner spinnerDosage;
	private Spinner spinnerFreq;
	private NumberPicker pickerDuration;
	private Spinner spinnerDuration;
	private Spinner spinnerSite;
	private Spinner spinnerTimeArea;
	private Button saveButton;
	private Button cancelButton;
	private OnAnswerEventListener mAnswerListener;

	public RxDialog(Context context, OnAnswerEventListener answerListener) {
		super(context);
		mAnswerListener = answerListener;

		// requestWindowFeature must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rx_dialog);

		// getAttributes returns a WindowManager.LayoutParams, which is why the cast back succeeds;
		// FILL_PARENT makes the window as wide as its parent allows.
		ViewGroup.LayoutParams params = getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.FILL_PARENT;
		getWindow().setAttributes((WindowManager.LayoutParams) params);

		// Dosage amounts run 1 to 1000 and durations 1 to 365, so a saved answer never has an
		// amount of zero.
		pickerDosage = setupPicker(R.id.pickerDosage, 1000);
		spinnerDosage = setupSpinner(R.id.spinnerDosage, DOSAGE_UNITS);
		spinnerFreq = setupSpinner(R.id.spinnerFreq, FREQUENCIES);
		pickerDuration = setupPicker(R.id.pickerDuration, 365);
		spinnerDuration = setupSpinner(R.id.spinnerDuration, DURATION_UNITS);
		spinnerSite = setupSpinner(R.id.spinnerSite, SITES);
		spinnerTimeArea = setupSpinner(R.id.spinnerTimeArea, TIMES);

		saveButton = (Button) findViewById(R.id.saveButton);
		saveButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);
	}

	private NumberPicker setupPicker(int id, int max) {
		NumberPicker picker = (NumberPicker) findViewById(id);
		picker.setMinValue(1);
		picker.setMaxValue(max);
		// Without wrapping, scrolling stops at the ends instead of jumping from max back to 1.
		picker.setWrapSelectorWheel(false);
		return picker;
	}

	/**
	 * Spinner positions equal the array indexes, which select relies on when it restores a value.
	 */
	private Spinner setupSpinner(int id, String[] values) {
		Spinner spinner = (Spinner) findViewById(id);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item,
				values);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		return spinner;
	}

	private String getAnswer() {
		return pickerDosage.getValue() + " " + spinnerDosage.getSelectedItem() + SEPARATOR
				+ spinnerFreq.getSelectedItem() + SEPARATOR
				+ pickerDuration.getValue() + " " + spinnerDuration.getSelectedItem() + SEPARATOR
				+ spinnerSite.getSelectedItem() + SEPARATOR
				+ spinnerTimeArea.getSelectedItem();
	}

	/**
	 * Shows an answer in the getAnswer form. Parts that are not in that form keep what is shown.
	 */
	public void setAnswer(String answer) {
		// split takes a regular expression, but ", " holds no special characters, so it matches
		// literally.
		String[] parts = answer.split(SEPARATOR);
		if (parts.length == 5) {
			showAmount(parts[0], pickerDosage, spinnerDosage, DOSAGE_UNITS);
			select(spinnerFreq, FREQUENCIES, parts[1]);
			showAmount(parts[2], pickerDuration, spinnerDuration, DURATION_UNITS);
			select(spinnerSite, SITES, parts[3]);
			select(spinnerTimeArea, TIMES, parts[4]);
		}
	}

	private static void showAmount(String text, NumberPicker picker, Spinner spinner, String[] units) {
		// For "2 mg" the space is at 1, so the amount is "2" and the unit "mg"; no space (-1) or a
		// leading space (0) skips the part.
		int space = text.indexOf(' ');
		if (space > 0) {
			try {
				picker.setValue(Integer.parseInt(text.substring(0, space)));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			select(spinner, units, text.substring(space + 1));
		}
	}

	/**
	 * The first exact match is selected; a value in none of the entries keeps the current
	 * selection.
	 */
	private static void select(Spinner spinner, String[] values, String value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				spinner.setSelection(i);
				break;
			}
		}
	}

	public void onClick(View v) {
		if (v == saveButton) {
			if (mAnswerListener != null) {
				mAnswerListener.answerEvent(getAnswer());
			}
		} else if (v == cancelButton) {
			// Cancel shares the back path, so both report null before closing.
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		if (mAnswerListener != null) {
			mAnswerListener.answerEvent(null);
		}
		dismiss();
	}
}
