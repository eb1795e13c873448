/*
 * Response with a required list of data source names and counts of disabled accounts and failed
 * connects.
 */
package com.vellevan.collectlibrary.requests;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class GetAvailableDataSources extends GRTBaseResponse
{
	@ElementList
	public List<String> DataSources;
	
	@Element
	public int DisabledAccounts;
	
	@Element
	public int FailedConnects;
}
