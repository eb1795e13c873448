/*
 * Simple XML mapping of a location in mobile form, without the dates and flags; only Description
 * is optional.
 */
package com.vellevan.rdmscollect.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class LocationMobileDTO  extends BaseDTO {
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
}
