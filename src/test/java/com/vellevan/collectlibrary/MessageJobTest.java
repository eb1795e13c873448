/*
 * Checks that the messages tab lists a received message, then composes one through the new-message
 * dialog. The recipient picker is an alert dialog whose first item is chosen and confirmed, and
 * the To button's label must reflect that pick. After Send, the test waits up to 20 seconds for a
 * row showing the recipient and the body.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 59, 60: the messages screen shows the user's messages; a message sent to a user arrives in that user's list. */
public class MessageJobTest extends TestHost {

	@Test
	public void sendsAMessage() throws Exception {
		DashboardActivity dash = login();
		MessagingTab tab = open(dash, R.string.label_tab_title_msg, MessagingTab.class);
		String received = text(list(tab, R.id.conf_msg_list));
		assertTrue(received, received.contains("Please re-inspect pier 2"));
		shadowOf(tab).clickMenuItem(R.id.action_new);
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.toButton).performClick();
		idle();
		AlertDialog to = ShadowAlertDialog.getLatestAlertDialog();
		// Index 0 is the picker's first entry; the To button label checked below confirms which
		// user that is.
		shadowOf(to).clickOnItem(0);
		to.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("To: Adams, Alice", ((Button) d.findViewById(R.id.toButton)).getText().toString());
		((EditText) d.findViewById(R.id.etBody)).setText("Pier 2 done");
		d.findViewById(R.id.sendButton).performClick();
		final ListView list = (ListView) tab.findViewById(R.id.conf_msg_list);
		assertTrue(text(list), waitFor(new Cond() {
			public boolean ok() {
				return text(list).contains("Adams, Alice | Pier 2 done");
			}
		}, 20000));
	}
}
