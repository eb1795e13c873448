/*
 * Response with device messages, user messages and pending assessments. Pending assessment path,
 * program name, assign date and type come as separate required string lists.
 */
package com.vellevan.collectlibrary.requests;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class NotificationInfoResponse extends GRTBaseResponse{

	
	@ElementList
	public List<String> DeviceMessages;
	
	@ElementList
	public List<String> UserMessages;
	
	@ElementList
	public List<String> PendingAssessments;
	
	@ElementList
	public List<String> PendingAssessmentPSAPath;
	
	@ElementList
	public List<String> PendingAssessmentProgramName;
	
	@ElementList
	public List<String> PendingAssessmentAssignDate;
	
	@ElementList
	public List<String> PendingAssessmentType;
}
