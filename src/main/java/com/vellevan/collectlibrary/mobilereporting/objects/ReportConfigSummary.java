/*
 * Smaller view of a report configuration, mapped to the ReportConfigDTO element name; toString
 * returns the report name, or the default Object text when the name is null.
 */
package com.vellevan.collectlibrary.mobilereporting.objects;

import org.simpleframework.xml.Element;

@Element(name="ReportConfigDTO")
public class ReportConfigSummary
{
	@Element
	public String ReportName;
	
	@Element
	public boolean IsDeleted;
	
	@Element
	public boolean IsActive;
	
	@Element
	public int DocumentType;
	
	@Override
	public String toString() {
		if ( ReportName != null ) {
			return ReportName;
		} else {
			return super.toString();
		}
	}
}
