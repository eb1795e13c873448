/*
 * Response carrying one required message record.
 */
package com.vellevan.collectlibrary.requests;

import com.vellevan.rdmscollect.objects.MessageDTO;

import org.simpleframework.xml.Element;

public class GetMessageResponse extends GRTBaseResponse
{
	@Element
	public MessageDTO Message;
}
