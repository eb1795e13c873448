/*
 * Answers an audio question through the sound recorder screen, then deletes that answer. The
 * recorder's start button is pressed twice, with five bytes written into
 * FileUtils.getTempAudioFile() between the presses. The recorder's result is then handed back to
 * the report with receiveResult. The row's second field is the answer file's path, and a length of
 * 5 shows the bytes reached it. Delete then blanks the row and removes the file.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;

import com.vellevan.collectlibrary.helpers.FileUtils;

/** Job 32: a recording becomes the answer of an audio question; Delete clears it. */
public class AudioAnswerJobTest extends TestHost {

	@Test
	public void recordsAndDeletesAVoiceNote() throws Exception {
		ReportActivity report = newReport(downloadProgram(login()), "Site Survey");
		answer(report, "Voice note");
		Intent record = started(report);
		SoundRecordActivity recorder = build(SoundRecordActivity.class, record);
		recorder.findViewById(R.id.startButton).performClick();
		// what the microphone gives while the recording runs
		FileOutputStream out = new FileOutputStream(FileUtils.getTempAudioFile());
		out.write("voice".getBytes());
		out.close();
		recorder.findViewById(R.id.startButton).performClick();
		shadowOf(report).receiveResult(record, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
		idle();
		// The row text splits on " | ", so a row of the form "Voice note | path | " gives the path
		// at index 1.
		String answer = text(row(report, "Voice note")).split(" \\| ")[1];
		assertEquals(5, new File(answer).length());
		answer(report, "Voice note");
		clickItem(report.getString(R.string.label_delete));
		assertEquals("Voice note | ", text(row(report, "Voice note")));
		assertFalse(new File(answer).exists());
	}
}
