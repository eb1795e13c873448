/*
 * Takes an immutable snapshot of a ReportItem's fields, stamped with the time it was loaded. Null
 * strings for mgrs, sector name, op area and subject become empty strings. The factory method
 * returns null for a null item.
 */
package com.vellevan.collectlibrary.helpers;

import android.location.Location;

public class ReportSummary {
     public final long loadedTime;
	 private final String sendError;
	 public final boolean complete;
	 public final boolean uploading;

	 public final long timeCreated;
	 public final long status;
	 public final int assessmentId;
	 public final int progId;
	 public final int progKey;
	 public final int sectorId;
	 public final boolean orphaned;
	 public final String assessmentName;
     public final int childAssessmentId;
	 public final String sectorName;
	 public final String subTitle;
	 public final boolean pendingAssessment;
	 public final Location location;
	 public final String opArea;
	 public final String subject;
	 public final String reportHeaderGuid;
	 public final String dateCreated;
	 public final String mgrs;

	 private ReportSummary(ReportItem reportItem) {
		 // Time this snapshot was taken, in milliseconds, not the report's creation time.
		 loadedTime = System.currentTimeMillis();
		 timeCreated = reportItem.getCreationTime();
		 progId = reportItem.getProgId();
		 progKey = reportItem.getProgKey();
		 sendError = reportItem.getSendErrorMessage();
		 assessmentId = reportItem.getAsmntId();
		 sectorId = reportItem.getSectId();
		 status = reportItem.getStatus();
		 uploading = reportItem.getIsUploading();
		 complete =  reportItem.getReportComplete();
		 reportHeaderGuid = reportItem.getRepHdrGuid();
		 dateCreated =  reportItem.getDateCreated();
		 String mgrsString = reportItem.getMGRSString();
		 mgrs = mgrsString == null ? "" : mgrsString;
		 orphaned = reportItem.isOrphaned();
		 int key = reportItem.getProgKey();
		 assessmentName = reportItem.getAssessmentName();
		 // Derived from the assessment name just read.
		 childAssessmentId = reportItem.getChildAssessmentId(assessmentName);
		 String sectorString = reportItem.getSectorName();
		 sectorName = sectorString == null ? "" : sectorString;
		 pendingAssessment = reportItem.getisPendingAssessment();
		 location = reportItem.getLocation();
		 // The subtitle string
		 String opAreaValue = reportItem.getOpArea().getValue();
		 opAreaValue = opAreaValue == null ? "" : opAreaValue;
		 String subjValue = reportItem.getSubject().getValue();
		 subjValue = subjValue == null ? "" : subjValue;
		 opArea = opAreaValue;
		 subject = subjValue;
		 // With key 3, a display name of "Area" and a value of "North", this gives "\tArea:
		 // North". Any other key uses the subject's display name and value instead.
		 if (key == ProgramKey.oparea) {
			 subTitle = "\t" + reportItem.getOpArea().getDisplayName() + ": " + opArea;
		 } else {
			 subTitle = "\t" + reportItem.getSubject().getDisplayName() + ": " + subject;
		 }

	 }
	 public boolean isComplete() {
		 return complete;
	 }
	 public boolean isUploading() {
		 return uploading;
	 }

	 public String getSendError() {
		 return sendError;
	 }
	 public long getStatus() {
		 return status;
	 }

	 public static ReportSummary createReportSummary(ReportItem reportItem) {
		 return reportItem == null ? null : new ReportSummary(reportItem);
	 }
}
