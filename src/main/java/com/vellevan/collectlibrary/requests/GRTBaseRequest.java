/*
 * Common fields for every request. The package-private constructor fills sender identity and
 * position once from static helper fields.
 */
package com.vellevan.collectlibrary.requests;

import com.vellevan.collectlibrary.helpers.DeviceHelper;
import com.vellevan.collectlibrary.helpers.MGRSHelper;

import java.util.UUID;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class GRTBaseRequest {
	GRTBaseRequest()
	{
		
		// Both start as the string form of a UUID whose two halves are zero.
		RelaySender = (new UUID(0, 0)).toString();
		User = (new UUID(0, 0)).toString();
		
		// Device id and coordinates are copied when the request is built, so later changes to
		// those static fields do not reach it; FromCollect stays false unless set.
		SenderId = DeviceHelper.DeviceID;
		
		Latitude = MGRSHelper.latitude;
		Longitude = MGRSHelper.longitude;
	}
	
	@Element
	public String RelaySender;
	
	@Element
	public String User;
	
	@Element
	public String SenderId;
	
	@Element
	public double Latitude;
	
	@Element
	public double Longitude;
	
	@Element
	public boolean FromCollect;
}
