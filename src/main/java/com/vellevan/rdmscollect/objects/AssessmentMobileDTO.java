/*
 * Simple XML mapping of an assessment in mobile form. It has the same fields as the full
 * assessment record without the deleted and active flags.
 */
package com.vellevan.rdmscollect.objects;

import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class AssessmentMobileDTO extends BaseDTO {
	@Element
	public int Id;
	
	@Element
	public String Name;
	
	@Element(required=false)
	public String Description;
	
	@Element
	public int SortOrder;
	
	@Element
	public int SectorId;
	
	/**
	 * LookupIds and Categories must appear in the XML, while LookupStatuses and Children are
	 * optional and stay null when absent.
	 */
	@ElementList
	public List<Integer> LookupIds;
	
	@ElementList(required=false)
	public List<Integer> LookupStatuses;
	
	@ElementList
	public List<Integer> Categories;
	
	@ElementList(required=false)
	public List<Integer> Children;
	
	@Element(required=false)
	public Date DateCreated;
	
	@Element(required=false)
	public Date DateUpdated;
}
