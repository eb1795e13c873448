package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Job 7: an empty file beside the picture moves inside as well, and the migration succeeds. */
public class MigrationEmptyFileJobTest extends TestHost {

	@Test
	public void movesAnEmptyFileInside() throws Exception {
		device();
		DevicePolicyManager policy = (DevicePolicyManager) RuntimeEnvironment.getApplication().getSystemService(Context.DEVICE_POLICY_SERVICE);
		shadowOf(policy).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
		File outside = new File(Environment.getExternalStorageDirectory(), "RDMS/images/abc/p.jpg");
		outside.getParentFile().mkdirs();
		Files.write(outside.toPath(), new byte[] { 1, 2, 3 });
		Files.write(new File(outside.getParentFile(), "note.txt").toPath(), new byte[0]);
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		ShadowStatFs.registerStats(files, 100000, 90000, 90000);
		ShadowStatFs.registerStats(new File(files, "RDMS"), 100000, 90000, 90000);
		Login login = typeLogin("alice", "alice123");
		Intent next = started(login);
		assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(login.getString(R.string.migration_success) + " | ", toast());
		assertTrue(new File(files, "RDMS/images/abc/p.jpg").exists());
		assertTrue(new File(files, "RDMS/images/abc/note.txt").exists());
	}
}
