/*
 * Simple XML mapping of a named custom entry with required and visible flags and an optional
 * display name and program id.
 */
package com.vellevan.rdmscollect.objects;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class CustomDTO extends BaseDTO {
	@Element
	public int Id;
	
	@Element
	public String Name;
	
	@Element
	public boolean Required;
	
	@Element
	public boolean Visible;
	
	@Element(required=false)
	public String DisplayName;
	
	@Element(required=false)
	public int ProgramID;
	
	/**
	 * The audit flags and dates are optional; missing ones stay false or null.
	 */
	@Element(required=false)
	public boolean isDeleted;
	
	@Element(required=false)
	public boolean isActive;
	
	@Element(required=false)
	public Date DateCreated;
	
	@Element(required=false)
	public Date DateUpdated;
}
