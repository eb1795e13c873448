package com.vellevan.collectlibrary.controls;

import android.content.Context;

import java.util.List;

/**
 * Single-choice list of the data sources of a service. The answer is the chosen item's name, or
 * null when the list is left without a choice.
 */
public class DataSourceDialog extends LookupDialog {

	public interface OnAnswerEventListener extends LookupDialog.OnAnswerEventListener {
	}

	public DataSourceDialog(Context context, String title, List<LookupItem> dataSources, OnAnswerEventListener answerListener) {
		super(context, title, dataSources, null, answerListener);
	}
}
