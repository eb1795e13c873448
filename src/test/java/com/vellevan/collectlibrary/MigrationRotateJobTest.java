package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job 7: the device turns while the files move; the turned Login gets the result and starts the dashboard. */
public class MigrationRotateJobTest extends TestHost {

	@Test
	public void rotationKeepsTheMigration() throws Exception {
		File files = MigrationJobTest.encryptedDevice();
		final List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup().visible();
		typeLogin(controller.get(), "alice", "alice123");
		// The login's tasks run; the migration's task, queued when its dialog shows, waits for the turn.
		waitFor(() -> {
			if (controller.get().getSupportFragmentManager().findFragmentByTag("migration") != null) {
				return true;
			}
			runHeld(held);
			return false;
		}, 20000);
		assertTrue(!new File(files, "RDMS/images/abc/p.jpg").exists());
		controller.recreate();
		ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(task).start());
		runHeld(held);
		assertEquals(DashboardActivity.class.getName(), started(controller.get()).getComponent().getClassName());
		assertTrue(controller.get().isFinishing());
		assertTrue(new File(files, "RDMS/images/abc/p.jpg").exists());
	}

	private static void runHeld(List<Runnable> held) throws Exception {
		while (!held.isEmpty()) {
			Thread worker = new Thread(held.remove(0));
			worker.start();
			worker.join(20000);
		}
	}
}
