/*
 * Simple XML mapping of a lookup status in mobile form; AssessmentId and Description are optional.
 */
package com.vellevan.rdmscollect.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class LookupStatusMobileDTO extends BaseDTO {
	@Element
	public int LookupStatusId;

	@Element(required=false)
	public int AssessmentId;
	
	@Element
	public String Status;
	
	@Element(required=false)
	public String Description;
}
