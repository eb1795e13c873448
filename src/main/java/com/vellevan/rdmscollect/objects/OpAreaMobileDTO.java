/*
 * Simple XML mapping of an operational area in mobile form; only Description is optional.
 */
package com.vellevan.rdmscollect.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class OpAreaMobileDTO extends BaseDTO {
	@Element
	public int Id;
	
	@Element
	public int ProgramId;
	
	@Element
	public String Name;
	
	@Element(required=false)
	public String Description;
	
	@Element
	public int SortOrder;
}
