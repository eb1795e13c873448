/*
 * Simple XML mapping of a full lookup status record with a required status text and both dates.
 */
package com.vellevan.rdmscollect.objects;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class LookupStatusDTO extends BaseDTO {
	@Element
	public int LookupStatusId;

	/**
	 * AssessmentId is optional and reads as 0 when the element is absent.
	 */
	@Element(required=false)
	public int AssessmentId;
	
	@Element
	public String Status;
	
	@Element(required=false)
	public String Description;
	
	@Element
	public Date DateCreated;
	
	@Element
	public Date DateUpdated;
	
	@Element(required=false)
	public boolean isDeleted;
	
	@Element(required=false)
	public boolean isActive;
}
