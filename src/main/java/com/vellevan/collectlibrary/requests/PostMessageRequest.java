/*
 * Request sending a message from one sender to a list of recipients, with a body, a priority flag
 * and a transmission type; every field is required in the XML.
 */
package com.vellevan.collectlibrary.requests;

import com.vellevan.rdmscollect.objects.ETransmissionType;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="PostMessageRequest")
public class PostMessageRequest extends GRTBaseRequest
{
	@Element
	public String From;
	
	@ElementList
	public List<String> To;
	
	@Element
	public String Body;
	
	@Element
	public boolean HighPriority;
	
	@Element
	public ETransmissionType TransmissionType;
}
