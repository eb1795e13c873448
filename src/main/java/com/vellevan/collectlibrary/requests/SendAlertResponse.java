/*
 * Response carrying the alert's message id as a string.
 */
package com.vellevan.collectlibrary.requests;

import org.simpleframework.xml.Element;

public class SendAlertResponse extends GRTBaseResponse
{
	@Element
	public String MessageId;
}
