/*
 * Response carrying one required assessment refresh record for an assessment definition.
 */
package com.vellevan.collectlibrary.requests;

import com.vellevan.rdmscollect.objects.AssessmentRefreshDTO;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class GetAssessmentDefinitionResponse extends GRTBaseResponse
{
	@Element
	public AssessmentRefreshDTO Assessment;
}
