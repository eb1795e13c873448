/*
 * Simple XML mapping of a check-out record linking user, device and report header by ids and
 * GUIDs.
 */
package com.vellevan.rdmscollect.objects;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class CheckOutDTO extends BaseDTO {
	@Element
	public int CheckOutId;
	
	@Element
	public int UsersId;
	
	@Element
	public int DeviceId;
	
	/**
	 * Every element is required, so both dates must be present in the XML being read.
	 */
	@Element
	public Date DateCheckedOut;
	
	@Element
	public Date DateCheckedIn;
	
	@Element
	public int ReportHeaderId;
	
	@Element
	public int ReportHeaderHistoryId;
	
	@Element
	public String ReportHeaderGuid;
	
	@Element
	public String DeviceGuid;
	
	@Element
	public int CheckOutStatusId;
}
