/*
 * Response holding SBMDTO entries in an optional list that stays null when absent.
 */
package com.vellevan.collectlibrary.requests;

import com.vellevan.rdmscollect.objects.SBMDTO;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class GetSlotBindingsResponse extends GRTBaseResponse
{
	@ElementList(required=false)
	public List<SBMDTO> SlotBindings;
}
