/*
 * Response carrying a required list of message ids and a message GUID.
 */
package com.vellevan.collectlibrary.requests;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class PostMessageResponse extends GRTBaseResponse
{
	@ElementList
	public List<Integer> MessageIds;
	
	@Element
	public String MessageGuid;
}
