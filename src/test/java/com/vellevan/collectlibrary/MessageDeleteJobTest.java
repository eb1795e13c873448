package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 61: deleting a message from the messages screen. */
public class MessageDeleteJobTest extends TestHost {

	@Test
	public void deletesAMessage() throws Exception {
		DashboardActivity dash = login();
		MessagingTab tab = open(dash, R.string.label_tab_title_msg, MessagingTab.class);
		clickRow(list(tab, R.id.conf_msg_list), "Please re-inspect pier 2");
		clickItem(tab.getString(R.string.label_delete));
		yes();
		final MessagingTab messages = tab;
		waitFor(new Cond() {
			public boolean ok() {
				return messages.findViewById(R.id.textViewNoResults).getVisibility() == android.view.View.VISIBLE;
			}
		}, 10000);
		String shown = text(tab.getWindow().getDecorView());
		assertTrue(shown, !shown.contains("Please re-inspect pier 2"));
		assertEquals(android.view.View.VISIBLE, tab.findViewById(R.id.textViewNoResults).getVisibility());
	}
}
