/*
 * Response after posting an assessment: header GUID and id, whether it was new, detail counts
 * split into new and changed, whether an alert was sent, and sender and receiver.
 */
package com.vellevan.collectlibrary.requests;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class PostAssessmentDataResponse extends GRTBaseResponse
{
	@Element
	public String ReportHeaderGuid;
	
	@Element
	public int AssessmentId;
	
	@Element
	public boolean NewAssessment;
	
	@Element
	public int DetailCount;
	
	@Element
	public int NewDetails;
	
	@Element
	public int ChangedDetails;
	
	@Element
	public boolean AlertSent;
	
	@Element
	public String Receiver;
	
	@Element
	public String Sender;
}
