/*
 * Response carrying one slot's content as a required string.
 */
package com.vellevan.collectlibrary.requests;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class SlotContentResponse extends GRTBaseResponse{
	@Element
	public String SlotContent;
}
