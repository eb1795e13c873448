/*
 * Request that runs a report on the server, built from a fetched report configuration, a requested
 * output type and a report header GUID.
 */
package com.vellevan.collectlibrary.requests;

import com.vellevan.collectlibrary.mobilereporting.objects.ReportConfigDTO;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="ExecuteReportRequest")
public class ExecuteReportRequest  extends GRTBaseRequest
{

    /**
     * Reads every copied field from rpt_config, so it must not be null.
     */
    public ExecuteReportRequest(ReportConfigDTO rpt_config, String output, String rpt_header_guid) {
        ReportName = rpt_config.ReportName;
        ReportPath = rpt_config.ReportPath;
        // The config's own ParamString is not copied; the parameter is always built as "GUID,"
        // plus the header guid, e.g. GUID,abc.
        ParamString = "GUID," + rpt_header_guid;
        // Template and datasource are copied as their Base64 strings, not as the decoded bytes the
        // config getters return.
        ReportTemplate = rpt_config.ReportTemplateString;
        ReportDatasource = rpt_config.ReportDatasourceString;
        DatasourceName = rpt_config.DatasourceName;
        OutputType = output;
    }

    @Element
    public String ReportName;

    @Element
    public String ReportPath;

    @Element
    public String ParamString;

    @Element
    public String ReportTemplate;

    @Element
    public String ReportDatasource;

    @Element
    public String DatasourceName;

    @Element
    public String OutputType;
}
