/*
 * Shows a dialog for writing a message to users of the app. The user types a body and picks
 * recipients from a multi-choice list, which is built from SingletonMessageHelper.userMap and
 * sorted by name. Recipients are kept in two lists: messageDest holds user ids as strings and is
 * what gets sent, and toUsers holds display names, which are used to pre-check entries in the
 * picker. Pressing send checks the input, registers this dialog as the MessageHelper done listener
 * and sends the message. onMessageDone then passes the result to the OnMessageEventListener and
 * closes the dialog.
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
import android.widget.EditText;

import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.R;
import com.vellevan.collectlibrary.helpers.InputHelper;
import com.vellevan.collectlibrary.helpers.MessageHelper;
import com.vellevan.collectlibrary.helpers.SingletonMessageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class MessageDialog extends Dialog implements View.OnClickListener, MessageHelper.OnMessageDoneListener {
	/**
	 * Splits a semicolon-separated list of names, so "Ann;Bob" gives ["Ann", "Bob"].
	 */
	private final static Pattern SEMI_COLON_PATTERN = Pattern.compile(";");
	private EditText editBody;
	private Button sendButton;
	private Button toButton;
	private MessageHelper msgHelper;
	private Context mContext;
	private OnMessageEventListener msgEventListener;
	/**
	 * Display names of chosen recipients; they are only read to pre-check rows in the recipient
	 * picker.
	 */
	private ArrayList<String> toUsers;
	/**
	 * Recipient user ids as decimal strings; this list is the one passed to sendMessage.
	 */
	private List<String> messageDest;

	/**
	 * Returns an empty string rather than null when there is no field or no text.
	 */
	public String getBody() {
		if (editBody != null && editBody.getText() != null) {
			return editBody.getText().toString();
		}
		return "";
	}
	/**
	 * The whole argument is looked up in idMap as one name, without splitting on semicolons, and
	 * its id is appended without checking whether it is already present.
	 */
	public void setToReply(String toUsers) {
		Resources res = CollectApp.getCollectResources();
		toButton.setText(res.getString(R.string.label_msgs_to, toUsers));
		if (toUsers != null && !toUsers.isEmpty()) {
			int userId = SingletonMessageHelper.idMap.get(toUsers);
			if (messageDest == null) {
				messageDest = new ArrayList<String>(25);
			}
			messageDest.add(Integer.toString(userId));
		}
	}
	public void setBody(String bodyText) {
		editBody.setText(bodyText);
	}

	public interface OnMessageEventListener {
		void messageEvent(boolean result, String msg);
	}


	/**
	 * Reply names go only into toUsers, not messageDest, so sending right away shows the
	 * incomplete-message alert until the picker is saved or setToReply adds an id.
	 */
	public MessageDialog(Context context, MessageHelper mh, OnMessageEventListener listener, String repyTo) {
		super(context);
		mContext = context;
		msgHelper = mh;
		msgEventListener = listener;
		toUsers = new ArrayList<String>(25);
		messageDest = new ArrayList<String>(25);

		// If a message is in reply to somebody we can make sure they are in the new
		// post to user list by default!
		if (repyTo != null) {
			String[] arraytoUsers = SEMI_COLON_PATTERN.split(repyTo);
			Collections.addAll(toUsers, arraytoUsers);
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_dialog);
		// Window attributes are read, widened to the full width and written back, because the
		// change takes effect only through setAttributes.
		android.view.ViewGroup.LayoutParams params = getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
		// Make the root visible and remove the padding of its first child
		ViewGroup v = (ViewGroup) findViewById(R.id.LinearLayoutMsgDlg).getRootView();
		if (v != null) {
			v.setVisibility(View.VISIBLE);
			ViewGroup v1 = (ViewGroup) v.getChildAt(0);
			if (v1 != null) {
				v1.setPadding(0, 0, 0, 0);
			}
		}
		sendButton = (Button) findViewById(R.id.sendButton);
		sendButton.setOnClickListener(this);
		// Passed to InputHelper.addFocusListeners; it ignores every message it receives.
		Handler messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			}
		};
		editBody = (EditText) findViewById(R.id.etBody);
		InputHelper.addFocusListeners(editBody, messageHandler);
		toButton = (Button) findViewById(R.id.toButton);
		toButton.setOnClickListener(this);
		Resources res = CollectApp.getCollectResources();
		toButton.setText(res.getString(R.string.label_msgs_to, ""));
	}
	@Override
	public void onClick(View v) {
		Resources res = CollectApp.getCollectResources();
		if (v == sendButton) {
			Editable editable = editBody.getText();
			String body = editable == null ? null : editable.toString();
			// A send needs a non-empty body and at least one id in messageDest; otherwise an alert
			// with a single OK button appears and this dialog stays open.
			if (body == null || body.isEmpty() || messageDest == null || messageDest.size() <= 0) {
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
				// The listener is set before sending so that onMessageDone gets the result of this
				// send.
				msgHelper.setOnMessageDoneListener(this);
				msgHelper.sendMessage(messageDest, body, mContext);
			}
		} else if (v == toButton) {
			final List<CharSequence> items = new ArrayList<CharSequence>(25);
			AlertDialog.Builder alertMult = new AlertDialog.Builder(mContext);
			Iterator<Map.Entry<Integer, String>> allUsers = SingletonMessageHelper.userMap.entrySet().iterator();
			while (allUsers.hasNext()) {
				Map.Entry<Integer, String> me = allUsers.next();
				items.add(me.getValue());
			}
			// Names are sorted ignoring case, so "bob" comes before "Carl".
			Collections.sort(items, new Comparator<CharSequence>() {
				@Override
				public int compare(CharSequence lhs, CharSequence rhs) {
					return lhs.toString().compareToIgnoreCase(rhs.toString());
				}

			});
			if (items.size() > 0) {
				boolean[] isAnswered = new boolean[items.size()];
				final List<String> answerVals = new ArrayList<String>(25);
				int itemIdx = 0;
				CharSequence[] itemArray = new CharSequence[items.size()];

				// answerVals starts as a copy of the current ids, so pressing Save without changes
				// keeps the same recipients.
				if (messageDest != null) {
					answerVals.addAll(messageDest);
				}
				for (CharSequence item : items) {
					itemArray[itemIdx] = item;
					String key = item.toString();
					Integer userId = SingletonMessageHelper.idMap.get(key);
					// A row starts checked when its id is already in messageDest.
					isAnswered[itemIdx] = userId != null && messageDest != null ? messageDest.contains(userId
							.toString()) : false;
					itemIdx += 1;
				}
				// Names from toUsers are also checked, and their ids are added to answerVals so
				// that Save keeps them even if the user never touches those rows.
				if (toUsers.size() > 0) {
					for (int i = 0; i < itemArray.length; i++) {
						if (toUsers.contains(itemArray[i].toString())) {
							isAnswered[i] = true;
							Integer replyId = SingletonMessageHelper.idMap.get(itemArray[i].toString());
							if (replyId != null && !answerVals.contains(replyId.toString())) {
								answerVals.add(replyId.toString());
							}
						}
					}
				}

				alertMult.setMultiChoiceItems(itemArray, isAnswered, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// which indexes the sorted items, which are in the same order as
						// itemArray.
						int userId = SingletonMessageHelper.idMap.get(items.get(which).toString());
						if (isChecked) {
							if (!answerVals.contains(Integer.toString(userId))) {
								answerVals.add(Integer.toString(userId));
							}
						} else {
							if (answerVals.contains(Integer.toString(userId))) {
								// remove(Object) removes the id string by equality, not by index.
								answerVals.remove(Integer.toString(userId));
							}
						}
					}
				});

				alertMult.setPositiveButton(res.getString(R.string.label_save), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						if (answerVals.size() > 0) {
							// messageDest now refers to the same list object as answerVals.
							messageDest = answerVals;
							StringBuilder sb = new StringBuilder();
							for (String answer : answerVals) {
								// Names are rebuilt from the ids and joined with "; ", so ids 3
								// and 7 naming Ann and Bob show "Ann; Bob".
								String name = SingletonMessageHelper.userMap.get(Integer.parseInt(answer));
								if (!sb.toString().isEmpty()) {
									sb.append("; ");
								}
								sb.append(name);
							}
							toButton.setText(res.getString(R.string.label_msgs_to,sb.toString()));
							String[] arraytoUsers = SEMI_COLON_PATTERN.split(sb.toString());
							toUsers.clear();
							Collections.addAll(toUsers, arraytoUsers);
						} else {
							toButton.setText(res.getString(R.string.label_msgs_to, ""));
							toUsers.clear();
							// An empty selection clears the button text, the names and the ids.
							messageDest.clear();
						}
					}
				});
				alertMult.show();
			}
		}

	}
	@Override
	public void onMessageDone(boolean result) {
		if (msgEventListener != null) {
			String msg = "";
			if (!result) {
				msg = msgHelper.getLastMsgError();
			}
			msgEventListener.messageEvent(result, msg);
		}
		dismiss();

	}

}
