package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import android.content.Intent;

/** Job 3: without the server, a user who logged in before gets in with the same password. */
public class OfflineLoginJobTest extends TestHost {

	@Test
	public void logsInWithoutTheServer() throws Exception {
		device();
		Login first = typeLogin("alice", "alice123");
		assertEquals(DashboardActivity.class.getName(), started(first).getComponent().getClassName());
		stopServer();
		Login again = typeLogin("alice", "alice123");
		Intent next = started(again);
		assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
	}
}
