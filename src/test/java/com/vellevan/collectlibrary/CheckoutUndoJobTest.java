/*
 * Checks out "Item 42" through the "Main*" search, picks the undo-checkout item on the Main St
 * bridge row, confirms, and waits up to 20000 ms for the release toast.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 49: the lock on a checked-out report is released from the Reports list. */
public class CheckoutUndoJobTest extends TestHost {

	@Test
	public void releasesACheckedOutReport() throws Exception {
		DashboardActivity dash = login();
		downloadProgram(dash);
		checkOut(dash, "Main*", "Item 42");
		ViewTab reports = open(dash, R.string.label_tab_title_view, ViewTab.class);
		clickRow(list(reports, R.id.reportlist), "Main St bridge");
		clickItem(reports.getString(R.string.label_checkout_undo));
		yes();
		assertTrue("released", waitFor(new Cond() {
			public boolean ok() {
				return "The report was released. | ".equals(toast());
			}
		}, 20000));
	}
}
