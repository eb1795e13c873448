/*
 * Response to posting one portion of a media item; it repeats the media fields and adds
 * PortionSequence and PortionCount to place the portion within the item.
 */
package com.vellevan.collectlibrary.requests;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class PostAssessmentMediaPortionResponse extends GRTBaseResponse
{
	@Element
	public String ReportHeaderGuid;
	
	@Element
	public int AssessmentId;
	
	@Element
	public String MediaGuid;
	
	@Element
	public EMediaType MediaType;
	
	@Element
	public int PortionSequence;
	
	@Element
	public int PortionCount;
	
	@Element
	public int MediaCount;
	
	@Element
	public String Receiver;
	
	@Element
	public String Sender;
}
