/*
 * Request posting a full report header, serialized under the root name PostAssessmentRequest2.
 */
package com.vellevan.collectlibrary.requests;

import com.vellevan.rdmscollect.objects.ReportHeaderMobileDTO;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="PostAssessmentRequest2")
public class PostAssessmentRequest extends GRTBaseRequest
{
	@Element
	public ReportHeaderMobileDTO ReportHeader;
}
