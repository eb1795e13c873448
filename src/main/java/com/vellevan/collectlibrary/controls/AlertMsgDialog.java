/*
 * Builds a full-width dialog with no title from the alert layout. On Send it checks that the body
 * has text, then hands the body and the priority checkbox's state to MessageHelper.sendAlert. An
 * empty body only raises an error alert and leaves the dialog as it is. After a hand-over, the
 * optional OnSendEventListener is told at once; the dialog does not close itself.
 */
package com.vellevan.collectlibrary.controls;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.R;
import com.vellevan.collectlibrary.helpers.InputHelper;
import com.vellevan.collectlibrary.helpers.MessageHelper;

/**
 * Compose dialog for one alert, sent with high or normal priority. Send hands the alert to the
 * message helper; the outcome of the send reaches the helper's OnMessageDoneListener.
 */
public class AlertMsgDialog extends Dialog implements View.OnClickListener {
	private EditText editBody;
	private CheckBox priorityBox;
	private Button sendButton;
	private MessageHelper msgHelper;
	private Context mContext;
	/**
	 * May be null; then nothing is told after a send.
	 */
	private OnSendEventListener sendEventListener;

	/**
	 * Told with true once the alert is handed over for sending.
	 */
	public interface OnSendEventListener {
		void sendEvent(boolean result, String msg);
	}

	public AlertMsgDialog(Context context, MessageHelper mh, OnSendEventListener listener) {
		super(context);
		mContext = context;
		msgHelper = mh;
		sendEventListener = listener;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert_dialog);
		// getAttributes returns WindowManager.LayoutParams, so the cast back at setAttributes
		// holds; MATCH_PARENT stretches the dialog across the window's width.
		ViewGroup.LayoutParams params = getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
		// Make the root visible and remove the padding of its first child
		ViewGroup v = (ViewGroup) findViewById(R.id.LinearLayoutAlertDlg).getRootView();
		if (v != null) {
			v.setVisibility(View.VISIBLE);
			ViewGroup v1 = (ViewGroup) v.getChildAt(0);
			// When the root has no children, the padding step is skipped.
			if (v1 != null) {
				v1.setPadding(0, 0, 0, 0);
			}
		}
		sendButton = (Button) findViewById(R.id.sendButton);
		sendButton.setOnClickListener(this);
		priorityBox = (CheckBox) findViewById(R.id.cbPriority);
		// Messages the focus listeners send through this Handler are dropped, since handleMessage
		// does nothing.
		Handler messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			}
		};
		editBody = (EditText) findViewById(R.id.etBody);
		InputHelper.addFocusListeners(editBody, messageHandler);
	}

	@Override
	public void onClick(View v) {
		if (v == sendButton) {
			Editable editable = editBody.getText();
			String body = editable == null ? null : editable.toString();
			// Only a null or empty body counts as missing; a body made only of spaces is sent as
			// it is.
			if (body == null || body.isEmpty()) {
				Resources res = CollectApp.getCollectResources();
				AlertDialog.Builder bld = new AlertDialog.Builder(mContext);
				bld.setMessage(res.getString(R.string.error_alert_incomplete_msg));
				bld.setTitle(res.getString(R.string.error_alert_incomplete_title));
				bld.setNeutralButton(res.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				bld.show();
			} else {
				// A checked box sends with high priority, an unchecked one with normal priority.
				msgHelper.sendAlert(priorityBox.isChecked(), body, mContext);
				if (sendEventListener != null) {
					// True is reported as soon as sendAlert returns, before any outcome of the
					// send is known; the message is always empty.
					sendEventListener.sendEvent(true, "");
				}
			}
		}
	}
}
