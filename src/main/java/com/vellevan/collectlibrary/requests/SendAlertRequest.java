/*
 * Request sending an alert with a text body and a high-priority flag.
 */
package com.vellevan.collectlibrary.requests;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="SendAlertRequest")
public class SendAlertRequest extends GRTBaseRequest
{
	@Element
	public String Body;
	
	@Element
	public boolean HighPriority;
}
