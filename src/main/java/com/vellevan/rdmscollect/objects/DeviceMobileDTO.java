/*
 * Simple XML mapping of a device record in mobile form. Its dates have no initial value and are
 * optional, while the deleted and active flags are required.
 */
package com.vellevan.rdmscollect.objects;

import com.vellevan.rdmscollect.utils.SimpleXMLStringConverter;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@Root
public class DeviceMobileDTO extends BaseDTO {
	@Element
	public int DeviceId = 0;
	
	@Element
	public int CurrentProgramId = 0;
	
	@Element
	public String DeviceName = "";
	
	@Element
	public String DeviceType = "";
	
	@Element
	public String DeviceGuid = null;
	
	@Element
	public Date LastRefresh = new Date();
	
	@Element(required=false)
	public int LastUserID;
	
	@Element(required=false)
	public Date DateDeleted;
	
	/**
	 * Unlike the full device record, these dates start as null rather than the construction time.
	 */
	@Element(required=false)
	public Date DateCreated;
	
	@Element(required=false)
	public Date DateUpdated;
	
	@Element(required=false)
	public String StaffName = "";
	
	@Element(required=false)
	public String StaffEmail = "";
	
	@Element(required=false)
	@Convert(SimpleXMLStringConverter.class)
	public String DeviceEmail = "";
	
	@Element(required=false)
	public String GeoPosition;
	
	@Element(required=false)
	public String Notes = "";
	
	@Element
	public boolean Enabled = false;
	
	@Element
	public boolean InUse = false;
	
	/**
	 * The deleted and active flags are required elements here, with no initialiser, so they start
	 * as false.
	 */
	@Element
	public boolean isDeleted;
	
	@Element
	public boolean isActive;
	
	@Element
	public String RDMSVersion = "";
}
