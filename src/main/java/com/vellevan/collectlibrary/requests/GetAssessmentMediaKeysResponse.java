/*
 * Response listing media GUIDs and question ids for an assessment, both lists optional, together
 * with a required media type.
 */
package com.vellevan.collectlibrary.requests;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class GetAssessmentMediaKeysResponse extends GRTBaseResponse
{
	@ElementList (required=false)
	public List<String> MediaGuids;
	
	@ElementList (required=false)
	public List<Integer> QuestionIds;
	
	@Element
	public EMediaType MediaType;
}
