/*
 * Simple XML mapping of an assessment copy operation; only the source assessment id and the name
 * are required.
 */
package com.vellevan.rdmscollect.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class AssessmentCopyOpMobileDTO extends BaseDTO {
	@Element(required=false)
	public int Id;
	
	@Element
	public int SourceAssessment;
	
	@Element(required=false)
	public int DestAssessment;
	
	@Element
	public String Name;
}
