/*
 * Response whose single required flag gives the device's Registered state.
 */
package com.vellevan.collectlibrary.requests;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class DeviceRegistrationResponse extends GRTBaseResponse {
	
	@Element
	public boolean Registered;
}
