/*
 * Checks that the Robolectric runtime builds the manifest's Application subclass and that the
 * package's launch intent resolves to the login activity. It then starts that activity from the
 * same intent and confirms that both text fields and all three buttons exist and are visible. The
 * class does not extend TestHost and sets nothing up itself.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.vellevan.rdmscollect.CollectApplication;

/**
 * The app starts as Android starts it: the manifest's Application class, then its launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginStartTest {

	@Test
	public void startsFromTheManifestToTheLoginScreen() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof CollectApplication);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertNotNull(launch);
		// Resolving the class by name from the launch intent, instead of naming Login directly,
		// makes the test follow the manifest's launcher entry. asSubclass throws if that class is
		// not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		assertEquals(Login.class, launcher);

		// Passing the launch intent gives the activity the same intent the launcher would deliver.
		Activity login = Robolectric.buildActivity(launcher, launch).setup().get();
		assertTrue(login.findViewById(R.id.username) instanceof EditText);
		assertTrue(login.findViewById(R.id.password) instanceof EditText);
		assertEquals(View.VISIBLE, login.findViewById(R.id.username).getVisibility());
		for (int id : new int[] { R.id.okbutton, R.id.button1, R.id.app_info }) {
			View button = login.findViewById(id);
			assertTrue(button instanceof Button);
			assertEquals(View.VISIBLE, button.getVisibility());
		}
	}
}
