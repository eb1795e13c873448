/*
 * Response carrying a device registration record; RegistrationData is optional and stays null when
 * the element is absent.
 */
package com.vellevan.collectlibrary.requests;

import com.vellevan.rdmscollect.objects.DeviceMobileDTO;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class DeviceRegistrationInfoResponse extends GRTBaseResponse {

	@Element(required=false)
	public DeviceMobileDTO RegistrationData;
}
