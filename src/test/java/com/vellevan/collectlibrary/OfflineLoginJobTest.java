package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import android.content.Intent;
import android.preference.PreferenceManager;

/** Job 3: without the server, a user who logged in before gets in with the same password. */
public class OfflineLoginJobTest extends TestHost {

	@Test
	public void logsInWithoutTheServer() throws Exception {
		device();
		Login first = typeLogin("alice", "alice123");
		assertEquals(DashboardActivity.class.getName(), started(first).getComponent().getClassName());
		// The password is not kept as plain text in the preferences.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(first).getAll().containsValue("alice123"));
		stopServer();
		Login again = typeLogin("alice", "alice123");
		Intent next = started(again);
		assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
	}
}
