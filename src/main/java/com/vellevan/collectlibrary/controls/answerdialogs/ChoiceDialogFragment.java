package com.vellevan.collectlibrary.controls.answerdialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.vellevan.collectlibrary.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks the answer from the "stringList" argument. A tap on a row answers at once. With a
 * "selectedAnswers" argument (mult questions) several rows can be checked, starting with those
 * answers, and OK answers with the checked rows in list order joined by ';' ("" when none is
 * checked).
 */
public class ChoiceDialogFragment extends AnswerDialogFragment implements DialogInterface.OnMultiChoiceClickListener {

	String[] items;
	/** The check state of each row; null for a single choice. */
	boolean[] checked;

	public ChoiceDialogFragment() {
		super();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments() != null ? getArguments() : Bundle.EMPTY;
		ArrayList<String> stringList = args.getStringArrayList("stringList");
		items = (stringList != null) ? stringList.toArray(new String[stringList.size()]) : new String[0];
		List<String> selected = args.getStringArrayList("selectedAnswers");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (questionText != null) {
			builder.setTitle(questionText);
		}
		if (selected != null) {
			// Checks made before a rotation win over the stored answers, and a question with
			// no answer yet starts from its default answer.
			if (currentAnswer != null) {
				selected = Arrays.asList(currentAnswer.split(";"));
			} else if (selected.isEmpty() && defaultAnswer != null) {
				selected = Arrays.asList(defaultAnswer.split(";"));
			}
			checked = new boolean[items.length];
			for (int i = 0; i < items.length; i++) {
				checked[i] = selected.contains(items[i]);
			}
			builder.setMultiChoiceItems(items, checked, this);
			builder.setPositiveButton(R.string.label_ok, this);
		} else {
			String current = (answerText.isEmpty() && defaultAnswer != null) ? defaultAnswer : answerText;
			builder.setSingleChoiceItems(items, Arrays.asList(items).indexOf(current), this);
		}
		builder.setNegativeButton(R.string.label_cancel, null);
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which >= 0) {
			// A row of a single choice: that row is the answer.
			answerText = items[which];
			which = DialogInterface.BUTTON_POSITIVE;
		}
		super.onClick(dialog, which);
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		checked[which] = isChecked;
	}

	@Override
	protected void captureAnswerFromDialog() {
		if (checked != null) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < items.length; i++) {
				if (checked[i]) {
					if (sb.length() > 0) {
						sb.append(';');
					}
					sb.append(items[i]);
				}
			}
			answerText = sb.toString();
		}
	}
}
