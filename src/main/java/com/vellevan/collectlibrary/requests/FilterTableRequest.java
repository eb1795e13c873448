/*
 * Request for a filtered table query: columns to return, optional ordering and row cap, and filter
 * column names, values and operators held in three separate lists.
 */
package com.vellevan.collectlibrary.requests;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="FilterTableRequest")
public class FilterTableRequest extends GRTBaseRequest 
{
	@ElementList
	public List<String> ResponseColumns;
	
	/**
	 * The boxed ordering and row-count fields are optional and may be left null, while the four
	 * lists are required elements.
	 */
	@Element(required = false)
	public Boolean AscendingOrder;
	
	@Element(required = false)
	public String OrderBycolumn;
	
	@Element(required = false)
	public Integer MaxRowsToReturn;
	
	@ElementList
	public List<String> FilterColumnNames;
	
	@ElementList
	public List<String> FilterColumnValues;
	
	@ElementList
	public List<String> FilterColumnOperators;
}
