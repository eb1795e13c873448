/*
 * Response to posting a media item: assessment header GUID and id, media GUID, type and count,
 * plus sender and receiver.
 */
package com.vellevan.collectlibrary.requests;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class PostAssessmentMediaResponse extends GRTBaseResponse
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
	public int MediaCount;
	
	@Element
	public String Receiver;
	
	@Element
	public String Sender;
}
