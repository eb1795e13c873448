/*
 * Request uploading one media file for an assessment header, with its extension and content sent
 * as a list of boxed bytes.
 */
package com.vellevan.collectlibrary.requests;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class PostAssessmentMediaRequest extends GRTBaseRequest
{
	@Element
	public String AssessmentHeaderId;
	
	@Element
	public String MediaId;
	
	@Element
	public String Extension;
	
	@ElementList
	public List<Byte> Content;
}
