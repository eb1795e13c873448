/*
 * Response holding query results as one flat, optional string list, with Stride and RowCount sent
 * alongside it.
 */
package com.vellevan.collectlibrary.requests;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class FilterTableResponse extends GRTBaseResponse
{
	@ElementList(required = false)
	public List<String> Results; 
	
	@Element
	public int Stride;
	
	@Element
	public int RowCount;
}
