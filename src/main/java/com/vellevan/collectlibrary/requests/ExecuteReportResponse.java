/*
 * Response carrying a rendered report as Base64 text plus its output type, both optional in the
 * XML.
 */
package com.vellevan.collectlibrary.requests;

import com.vellevan.rdmscollect.utils.Base64;

import java.io.IOException;

import org.simpleframework.xml.Element;

public class ExecuteReportResponse extends GRTBaseResponse
{
	@Element(required=false, name="Report")
	public String reportBytesString;
	
	private byte[] Report;

	/**
	 * Decodes once and caches the bytes; it returns null when no Report element arrived or
	 * decoding failed, and decoding is tried again on the next call.
	 */
	public byte[] GetReport() {
		if( Report == null
			&& reportBytesString != null) {
			try {
				Report = Base64.decode(reportBytesString);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return Report;
	}


	@Element(required=false)
    public String OutputType;
}
