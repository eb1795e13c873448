/*
 * Simple XML mapping of a full operational area record belonging to one program.
 */
package com.vellevan.rdmscollect.objects;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class OpAreaDTO extends BaseDTO {
	@Element
	public int Id;
	
	@Element
	public int ProgramId;
	
	@Element
	public String Name;
	
	@Element(required=false)
	public String Description;
	
	/**
	 * The dates and the deleted and active flags are optional, while SortOrder is required.
	 */
	@Element(required=false)
	public Date DateCreated;
	
	@Element(required=false)
	public Date DateUpdated;
	
	@Element(required=false)
	public boolean isDeleted;
	
	@Element(required=false)
	public boolean isActive;
	
	@Element
	public int SortOrder;
}
