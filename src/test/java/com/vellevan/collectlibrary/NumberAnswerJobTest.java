/*
 * Types a key sequence into a number answer's dialog and checks that only the minus sign, digits
 * and point are kept. Confirming the dialog must then write the value into the question's row.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.EditText;

/** Job 23: the number keypad takes a signed decimal and no letters. */
public class NumberAnswerJobTest extends TestHost {

	@Test
	public void typesASignedDecimal() throws Exception {
		ReportActivity report = newReport(downloadProgram(login()), "Site Survey");
		AlertDialog d = answer(report, "Span length (m)");
		EditText input = editText(d.getWindow().getDecorView());
		// getEvents turns the characters into the key events a virtual keyboard would send; the
		// input must drop x and e, leaving -12.5.
		for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("-1x2.5e".toCharArray())) {
			input.dispatchKeyEvent(key);
		}
		assertEquals("-12.5", input.getText().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Span length (m) | -12.5 | ", text(row(report, "Span length (m)")));
	}
}
