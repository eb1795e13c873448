/*
 * Response whose SBMDTO list is required, unlike the optional list in GetSlotBindingsResponse.
 */
package com.vellevan.collectlibrary.requests;

import com.vellevan.rdmscollect.objects.SBMDTO;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class GetFilledSlotsResponse extends GRTBaseResponse {
	
	@ElementList
	public List<SBMDTO> SlotBindings;
}
