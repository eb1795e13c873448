/*
 * Response listing report summaries; the list is optional and stays null when the server omits it.
 */
package com.vellevan.collectlibrary.requests;

import com.vellevan.collectlibrary.mobilereporting.objects.ReportConfigSummary;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class GetDocumentNamesResponse extends GRTBaseResponse
{
	@ElementList(required=false)
	public List<ReportConfigSummary> Reports;
}
