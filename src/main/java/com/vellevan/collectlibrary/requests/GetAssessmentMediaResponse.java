/*
 * Response carrying one media item's GUID and raw bytes, both optional, together with a required
 * media type.
 */
package com.vellevan.collectlibrary.requests;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementArray;
import org.simpleframework.xml.Root;

@Root
public class GetAssessmentMediaResponse extends GRTBaseResponse
{
	@Element (required=false)
	public String MediaGuid;
	
	@ElementArray (required=false)
	public byte[] RawMediaData;
	
	@Element
	public EMediaType MediaType;
}
