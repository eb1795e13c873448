/*
 * Sends a message to the picker's second recipient, waits for it to appear, deletes it through the
 * row's menu and waits for it to leave the list. It then drains the started-service queue, running
 * each MessageService start by hand, and waits for the poll to replace the shared message
 * collection. The rebuilt list must hold only the received message.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.vellevan.collectlibrary.helpers.MessageService;
import com.vellevan.collectlibrary.helpers.SingletonMessageHelper;

/** Job 61: a message sent in this session, deleted from the messages screen, stays gone after the next poll. */
public class MessageDeleteJobTest extends TestHost {

	@Test
	public void deletesASentMessage() throws Exception {
		DashboardActivity dash = login();
		MessagingTab tab = open(dash, R.string.label_tab_title_msg, MessagingTab.class);
		final ListView list = list(tab, R.id.conf_msg_list);
		shadowOf(tab).clickMenuItem(R.id.action_new);
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.toButton).performClick();
		idle();
		AlertDialog to = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(to).clickOnItem(1); // Brown, Bob
		to.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		((EditText) d.findViewById(R.id.etBody)).setText("Pier 2 done");
		d.findViewById(R.id.sendButton).performClick();
		assertTrue(text(list), waitFor(new Cond() {
			public boolean ok() {
				return text(list).contains("Pier 2 done");
			}
		}, 20000));
		clickRow(list, "Pier 2 done");
		clickItem(tab.getString(R.string.label_delete));
		yes();
		assertTrue(text(list), waitFor(new Cond() {
			public boolean ok() {
				return !text(list).contains("Pier 2 done");
			}
		}, 10000));
		// the next poll reloads the list from the stored messages
		final Object before = SingletonMessageHelper.messages;
		Intent i;
		// Robolectric records started services without running them, so each queued intent is
		// taken in turn and only MessageService ones are built and started; the loop ends when the
		// queue returns null.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(MessageService.class.getName())) {
				Robolectric.buildService(MessageService.class, i).create().startCommand(0, 1);
			}
		}
		// The reference check against before detects that the poll assigned a new collection, and
		// the row-count match waits for the list to catch up; checking the text alone could pass
		// before any poll ran.
		assertTrue("polled", waitFor(new Cond() {
			public boolean ok() {
				return SingletonMessageHelper.messages != before && list.getChildCount() == SingletonMessageHelper.messages.size();
			}
		}, 20000));
		String shown = text(list);
		assertTrue(shown, shown.contains("Please re-inspect pier 2") && !shown.contains("Pier 2 done"));
		assertEquals(1, list.getChildCount());
	}
}
