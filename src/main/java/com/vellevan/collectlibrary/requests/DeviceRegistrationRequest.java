/*
 * Request sending one device record, serialized under the root name DeviceRegistrationRequest2
 * rather than the class name.
 */
package com.vellevan.collectlibrary.requests;

import com.vellevan.rdmscollect.objects.DeviceMobileDTO;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="DeviceRegistrationRequest2")
public class DeviceRegistrationRequest extends GRTBaseRequest {
	
	@Element
	public DeviceMobileDTO Device;
}
