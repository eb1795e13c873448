/*
 * Simple XML mapping of a full category record belonging to one assessment, with its Questions
 * held as integer ids.
 */
package com.vellevan.rdmscollect.objects;

import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class CategoryDTO extends BaseDTO {
	@Element
	public int Id;
	
	@Element
	public int AssessmentId;
	
	@Element
	public String Name;
	
	@ElementList
	public List<Integer> Questions;
	
	@Element(required=false)
	public Date DateCreated;
	
	@Element(required=false)
	public Date DateUpdated;
	
	@Element
	public int SortOrder;
	
	/**
	 * SaveAndRepeat and ValidateCategory are required booleans, while the dates and the deleted
	 * and active flags are optional.
	 */
	@Element
	public boolean SaveAndRepeat;
	
	@Element
	public boolean ValidateCategory;
	
	@Element(required=false)
	public boolean isDeleted;
	
	@Element(required=false)
	public boolean isActive;
}
