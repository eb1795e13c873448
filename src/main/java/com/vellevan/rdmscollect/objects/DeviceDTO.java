/*
 * Simple XML mapping of a full device record with ids, names, GUID, staff and contact details,
 * position, notes, status flags and version.
 */
package com.vellevan.rdmscollect.objects;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class DeviceDTO extends BaseDTO {
	/**
	 * Field initialisers give a new instance zero ids, empty strings and false flags, and the
	 * construction time for LastRefresh, DateCreated and DateUpdated. DeviceGuid and GeoPosition
	 * stay null.
	 */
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
	
	/**
	 * For optional elements missing from the XML, the object keeps the initialised default.
	 */
	@Element(required=false)
	public int LastUserID;
	
	@Element(required=false)
	public Date DateDeleted;
	
	@Element
	public Date DateCreated = new Date();
	
	@Element
	public Date DateUpdated = new Date();
	
	@Element(required=false)
	public String StaffName = "";
	
	@Element(required=false)
	public String StaffEmail = "";
	
	@Element
	public String DeviceEmail = "";
	
	@Element(required=false)
	public String GeoPosition;
	
	@Element(required=false)
	public String Notes = "";
	
	@Element
	public boolean Enabled = false;
	
	@Element
	public boolean InUse = false;
	
	@Element(required=false)
	public boolean isDeleted = false;
	
	@Element(required=false)
	public boolean isActive = false;
	
	@Element
	public String RDMSVersion = "";
}
