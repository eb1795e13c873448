/*
 * Simple XML mapping of a full assessment record that refers to its lookups, lookup statuses,
 * categories and children by integer id lists rather than nested objects.
 */
package com.vellevan.rdmscollect.objects;

import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class AssessmentDTO extends BaseDTO {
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
	 * LookupIds and Categories are required lists, while LookupStatuses and Children may be absent
	 * and then stay null.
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

	/**
	 * The deleted and active flags read as false when missing.
	 */
	@Element(required=false)
	public boolean isDeleted;
	
	@Element(required=false)
	public boolean isActive;
}
