/*
 * Logs in, downloads a program and saves a draft, so the user owns databases and a private file.
 * Then it drives logout twice. Back raises the logout prompt, and its neutral button leaves the
 * activity running and storage unchanged. The drawer's Log Out with the erase box ticked asks
 * again because of the unsent draft, and the second Yes finishes the activity and leaves nothing
 * stored.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;

import org.robolectric.shadows.ShadowAlertDialog;

/** Job 12: logging out: No keeps everything; Yes with "erase", confirmed again for an unsent report, deletes the user's databases and files. */
public class LogoutJobTest extends TestHost {

	@Test
	public void erasesOnLogout() throws Exception {
		DashboardActivity dash = login();
		saveDraft(downloadProgram(dash), "Pier 9");
		assertEquals("[db--alice, db--alice--1] [alice11]", stored(dash));
		// The down-then-up pair mirrors a real key press; the platform's default Back handling
		// acts on the up event.
		dash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(dash.getString(R.string.label_logout_prompt_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(dash.isFinishing());
		assertEquals("[db--alice, db--alice--1] [alice11]", stored(dash));
		clickRow((ListView) dash.findViewById(R.id.left_drawer), "Log Out");
		((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.log_out_checkbox)).performClick();
		yes();
		assertEquals(dash.getString(R.string.label_clr_asmnt_prompt_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		yes();
		assertTrue(dash.isFinishing());
		assertEquals("[] []", stored(dash));
	}

	/** The app's databases and private files, sorted. */
	private static String stored(DashboardActivity dash) {
		String[] dbs = dash.databaseList();
		String[] files = dash.fileList();
		// Sorting removes any dependence on the order the platform lists names in, so the expected
		// strings compare exactly; with nothing stored, both arrays print as [].
		Arrays.sort(dbs);
		Arrays.sort(files);
		return Arrays.toString(dbs) + " " + Arrays.toString(files);
	}
}
