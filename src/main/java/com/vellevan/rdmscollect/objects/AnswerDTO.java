/*
 * Simple XML mapping of a full answer record: question id, text and sort order, plus optional
 * creation and update dates.
 */
package com.vellevan.rdmscollect.objects;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class AnswerDTO extends BaseDTO {
	@Element
	public int Id;
	
	@Element
	public int QuestionId;
	
	@Element
	public String Text;
	
	@Element
	public int SortOrder;
	
	@Element(required=false)
	public int AssessmentId;
	
	@Element(required=false)
	public Date DateCreated;
	
	@Element(required=false)
	public Date DateUpdated;
	
	/**
	 * The deleted, active and visible flags are optional and read as false when absent.
	 */
	@Element(required=false)
	public boolean isDeleted;
	
	@Element(required=false)
	public boolean isActive;
	
	@Element(required=false)
	public boolean IsVisible;
}
