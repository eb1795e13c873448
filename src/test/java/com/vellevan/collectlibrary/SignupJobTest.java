/*
 * Drives sign-up end to end: device setup, a real Login screen, its sign-up button, then the
 * SignupActivity built from the intent Login started for a result, whose result is handed back to
 * Login by hand.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.robolectric.shadows.ShadowAlertDialog;

/** Job 6: signing up from the login screen puts the new e-mail into the user name field. */
public class SignupJobTest extends TestHost {

	@Test
	public void signsUp() throws Exception {
		// Must come first: it mounts storage and points the app at the stub server before Login is
		// built.
		device();
		Login login = org.robolectric.Robolectric.buildActivity(Login.class).setup().visible().get();
		login.findViewById(R.id.signupButton).performClick();
		// Robolectric records the started intent but does not open the screen, so the test builds
		// SignupActivity from it.
		Intent signup = shadowOf(login).getNextStartedActivityForResult().intent;
		SignupActivity s = build(SignupActivity.class, signup);
		((EditText) s.findViewById(R.id.email)).setText("new.user@example.com");
		((EditText) s.findViewById(R.id.repeat_email)).setText("new.user@example.com");
		((EditText) s.findViewById(R.id.repeat_email)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Waits up to 10 s for a dialog with a positive button that is not a ProgressDialog, so a
		// progress dialog shown meanwhile is not taken as the finished sign-up.
		assertTrue("account created", waitFor(new Cond() {
			public boolean ok() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && d.getButton(DialogInterface.BUTTON_POSITIVE) != null
						&& !(d instanceof android.app.ProgressDialog);
			}
		}, 10000));
		yes();
		// Robolectric passes no results between activities; the sign-up screen's result code and
		// intent are given to Login here, and its result handling fills the user name field.
		shadowOf(login).receiveResult(signup, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals("new.user@example.com", ((EditText) login.findViewById(R.id.username)).getText().toString());
	}
}
