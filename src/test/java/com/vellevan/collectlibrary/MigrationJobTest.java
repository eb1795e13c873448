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

/** Job 7: on an encrypted device the first login moves the files from external to internal storage. */
public class MigrationJobTest extends TestHost {

	@Test
	public void movesFilesInside() throws Exception {
		migrates();
		assertTrue(!new File(Environment.getExternalStorageDirectory(), "RDMS/images/abc/p.jpg").exists());
	}

	/**
	 * Logs in on an encrypted device with a picture outside and these empty files beside it; the
	 * dashboard starts, migration says it succeeded and the picture is inside. Returns the app's files folder.
	 */
	static File migrates(String... emptyFiles) throws Exception {
		File files = encryptedDevice(emptyFiles);
		Login login = typeLogin("alice", "alice123");
		Intent next = started(login);
		assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(login.getString(R.string.migration_success) + " | ", toast());
		assertTrue(new File(files, "RDMS/images/abc/p.jpg").exists());
		return files;
	}

	/** An encrypted device with a picture outside and these empty files beside it; returns the app's files folder. */
	static File encryptedDevice(String... emptyFiles) throws Exception {
		device();
		DevicePolicyManager policy = (DevicePolicyManager) RuntimeEnvironment.getApplication().getSystemService(Context.DEVICE_POLICY_SERVICE);
		shadowOf(policy).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
		File outside = new File(Environment.getExternalStorageDirectory(), "RDMS/images/abc/p.jpg");
		outside.getParentFile().mkdirs();
		Files.write(outside.toPath(), new byte[] { 1, 2, 3 });
		for (String name : emptyFiles) {
			Files.write(new File(outside.getParentFile(), name).toPath(), new byte[0]);
		}
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		ShadowStatFs.registerStats(files, 100000, 90000, 90000);
		ShadowStatFs.registerStats(new File(files, "RDMS"), 100000, 90000, 90000);
		return files;
	}
}
