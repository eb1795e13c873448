package com.vellevan.collectlibrary;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

/** Job 7: an empty file beside the picture moves inside as well, and the migration succeeds. */
public class MigrationEmptyFileJobTest extends TestHost {

	@Test
	public void movesAnEmptyFileInside() throws Exception {
		File files = MigrationJobTest.migrates("note.txt");
		assertTrue(new File(files, "RDMS/images/abc/note.txt").exists());
	}
}
