/*
 * Response carrying one assessment header record; it is optional and stays null when the element
 * is absent.
 */
package com.vellevan.collectlibrary.requests;

import com.vellevan.rdmscollect.objects.ReportHeaderMobileDTO;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class GetAssessmentDataResponse extends GRTBaseResponse
{
	@Element(required=false)
	public ReportHeaderMobileDTO Assessment;
}
