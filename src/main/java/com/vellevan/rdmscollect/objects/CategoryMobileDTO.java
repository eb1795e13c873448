/*
 * Simple XML mapping of a category in mobile form. It keeps the full record's fields but drops the
 * dates and the deleted and active flags.
 */
package com.vellevan.rdmscollect.objects;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class CategoryMobileDTO extends BaseDTO {
	@Element
	public int Id;
	
	@Element
	public int AssessmentId;
	
	@Element
	public String Name;
	
	@ElementList
	public List<Integer> Questions;
	
	
	@Element
	public int SortOrder;
	
	@Element
	public boolean SaveAndRepeat;
	
	@Element
	public boolean ValidateCategory;
}
