/*
 * Simple XML mapping of a full lookup key and value pair tied to one assessment and one lookup
 * status.
 */
package com.vellevan.rdmscollect.objects;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class LookupDTO extends BaseDTO {
	@Element
	public int LookupId;
	
	@Element
	public int LookupStatusId;

	@Element
	public String Key;
	
	@Element
	public String Value;
	
	@Element
	public int AssessmentId;
	
	/**
	 * Both dates are required, while the deleted and active flags are optional.
	 */
	@Element
	public Date DateCreated;
	
	@Element
	public Date DateUpdated;
	
	@Element(required=false)
	public boolean isDeleted;
	
	@Element(required=false)
	public boolean isActive;
}
