/*
 * Response carrying one full report configuration, required in the XML.
 */
package com.vellevan.collectlibrary.requests;

import com.vellevan.collectlibrary.mobilereporting.objects.ReportConfigDTO;

import org.simpleframework.xml.Element;

public class GetReportResponse extends GRTBaseResponse
{
	@Element
	public ReportConfigDTO Report;
}
