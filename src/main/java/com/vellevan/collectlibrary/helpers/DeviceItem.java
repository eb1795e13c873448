/*
 * A device record: id, name, GUID, type, enabled flag, current program and last update time. The
 * constructor fills in sentinel values: -1 ids, empty strings, disabled, and the earliest possible
 * calendar. isValidDevice checks those sentinels, and isNewer compares update times.
 */
package com.vellevan.collectlibrary.helpers;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DeviceItem {
	private int deviceId;
	private String deviceName;
	private int currentProgramId;
	private String deviceGuid;
	private String deviceType;
	private boolean deviceEnabled;
	private Calendar lastUpdated;
	
	public DeviceItem() {
		deviceId = -1;
		deviceName = "";
		currentProgramId = -1;
		deviceGuid = "";
		deviceType = "";
		deviceEnabled = false;
        //initialize to minimum date
        Calendar c = GregorianCalendar.getInstance();
        c.set(c.getMinimum(Calendar.YEAR),
                c.getMinimum(Calendar.MONTH),
                c.getMinimum(Calendar.DATE),
                c.getMinimum(Calendar.HOUR_OF_DAY),
                c.getMinimum(Calendar.MINUTE),
                c.getMinimum(Calendar.SECOND));
		setLastUpdated(c);
	}

	/**
	 * A device is valid when it has a name, an id and a guid and is not a unit test device.
	 */
	public boolean isValidDevice()
	{
		// A freshly constructed item is invalid, because its name is "" and its id is -1. Any
		// single failing check makes the result false.
		return !("".equals(getDeviceName()) ||
                (getDeviceId() == -1)     	||
                ("".equals(getDeviceGuid()))||
                ("unittest".equals(getDeviceType())));
	}
	// deviceId	
	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}
	
	public int getDeviceId() {
		return deviceId;
	}
	
	// deviceName
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	
	// currentProgramId
	public void setCurrentProgramId(int currentProgramId) {
		this.currentProgramId = currentProgramId;
	}
	
	public int getCurrentProgramId() {
		return currentProgramId;
	}
	
	// deviceGuid
	public void setDeviceGuid(String deviceGuid) {
		this.deviceGuid = deviceGuid;
	}
	
	public String getDeviceGuid() {
		return deviceGuid;
	}
	
	// deviceType
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	
	public String getDeviceType() {
		return deviceType;
	}
	
	// deviceEnabled
	public void setDeviceEnabled(boolean deviceEnabled) {
		this.deviceEnabled = deviceEnabled;
	}
	
	public boolean isDeviceEnabled() {
		return deviceEnabled;
	}
	
	// lastUpdated
	public void setLastUpdated(Calendar lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
	
	public Calendar getLastUpdated() {
		return lastUpdated;
	}
	
	public boolean isNewer(DeviceItem item) {
		// The comparison is strict, so equal timestamps give false. A null item throws
		// NullPointerException.
		return lastUpdated.after(item.getLastUpdated());
	}
}
