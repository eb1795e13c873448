package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: without the server, a user who logged in before gets in with the name typed in another case. */
public class OfflineLoginCaseJobTest extends TestHost {

	@Test
	public void logsInWithoutTheServerInAnotherCase() throws Exception {
		device();
		assertEquals(DashboardActivity.class.getName(), started(typeLogin("alice", "alice123")).getComponent().getClassName());
		stopServer();
		Login again = typeLogin("Alice", "alice123");
		assertEquals(DashboardActivity.class.getName(), started(again).getComponent().getClassName());
	}
}
