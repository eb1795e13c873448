/*
 * Holds one report configuration read from XML by Simple. The datasource and template arrive as
 * Base64 text, and each getter decodes its text to bytes on first access and caches the result in
 * a private field.
 */
package com.vellevan.collectlibrary.mobilereporting.objects;

import com.vellevan.rdmscollect.utils.Base64;

import java.io.IOException;
import java.util.Date;

import org.simpleframework.xml.Element;

public class ReportConfigDTO
{

	@Element
	public int ReportConfigID;

	@Element(name="ReportDatasource")
	public String ReportDatasourceString;
	
	private byte[] ReportDatasource;

	@Element
	public String ReportName;

	@Element
	public String ReportPath;

	@Element
	public String ParamString;

	@Element(name="ReportTemplate")
	public String ReportTemplateString;
	
	private byte[] ReportTemplate;

	@Element
	public String DatasourceName;

	@Element
	public String TemplateFileName;

	@Element
	public Date DateCreated;

	@Element
	public Date DateUpdated;

	
	/**
	 * Decodes only while the cache is null. A null string, or an IOException that is printed,
	 * leaves it null, so null is returned and the next call tries again. Later changes to the
	 * string are not picked up once bytes are cached.
	 */
	public byte[] getReportDatasource() {
		if( ReportDatasource == null
				&& ReportDatasourceString != null) {
				try {
					ReportDatasource = Base64.decode(ReportDatasourceString);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		return ReportDatasource;
	}


	public byte[] getReportTemplate() {
		if( ReportTemplate == null
				&& ReportTemplateString != null) {
				try {
					ReportTemplate = Base64.decode(ReportTemplateString);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		return ReportTemplate;
	}


	@Element
	public boolean IsActive;

	@Element
	public boolean IsDeleted;
}
