/*
 * Simple XML mapping of a custom entry in mobile form. It has the same fields as the full record
 * without audit flags and dates.
 */
package com.vellevan.rdmscollect.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class CustomMobileDTO extends BaseDTO {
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
}
