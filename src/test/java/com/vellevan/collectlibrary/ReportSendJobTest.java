package com.vellevan.collectlibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.content.Intent;

import com.vellevan.collectlibrary.helpers.ResourceHelper;
import com.vellevan.collectlibrary.helpers.WebServiceHelper;

/** Jobs 19, 22, 24, 43: fill a report's header and answers and send it; the server then has it. */
public class ReportSendJobTest extends TestHost {

	@Test
	public void sendsAFilledReport() throws Exception {
		sendsBridge7(downloadProgram(login()));
		runServices(1);
		final String guid = ReportActivity.currentReport.getRepHdrGuid();
		final String[] xml = new String[1];
		waitFor(new Cond() {
			public boolean ok() {
				ResourceHelper.HttpResponseStream onServer = WebServiceHelper.getAssessment(guid, false, true);
				xml[0] = WebServiceHelper.convertStreamToString(onServer.httpStream);
				return xml[0].contains("Bridge 7");
			}
		}, 20000);
		assertTrue(xml[0], xml[0].contains("Bridge 7") && xml[0].contains("Deck cracked") && xml[0].contains("<AnswerText>202</AnswerText>"));
	}

	/** Fills "Bridge 7" in a new Site Survey report from this tab and sends it; the tab takes the result and shows its list. */
	static void sendsBridge7(AddTab add) throws Exception {
		final ReportActivity report = newReport(add, "Site Survey");
		fill(report, "Bridge 7");
		report.findViewById(R.id.sendButton).performClick();
		assertTrue("report closed", waitFor(new Cond() {
			public boolean ok() {
				return report.isFinishing();
			}
		}, 20000));
		Intent sent = shadowOf(add).getNextStartedActivityForResult().intent;
		shadowOf(add).receiveResult(sent, shadowOf(report).getResultCode(), shadowOf(report).getResultIntent());
		build(ViewTab.class, started(add));
	}
}
