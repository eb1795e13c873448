/*
 * Simple XML mapping of a full location record. Every element is required except Description,
 * including both dates and both flags.
 */
package com.vellevan.rdmscollect.objects;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class LocationDTO  extends BaseDTO {
	@Element
	public int LocationId;
	
	@Element
	public int refLocationTypeId;
	
	@Element
	public String Name;
	
	@Element(required=false)
	public String Description;
	
	@Element
	public int SortOrder;
	
	@Element
	public Date DateCreated;
	
	@Element
	public Date DateUpdated;
		
	@Element
	public boolean isDeleted;
	
	@Element
	public boolean isActive;
}
