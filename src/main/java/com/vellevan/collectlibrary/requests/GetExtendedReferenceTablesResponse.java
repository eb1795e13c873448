/*
 * Response carrying two optional reference lists, slot types and slot scopes; either stays null
 * when its element is absent.
 */
package com.vellevan.collectlibrary.requests;

import com.vellevan.rdmscollect.objects.refSlotScopeDTO;
import com.vellevan.rdmscollect.objects.refSlotTypeDTO;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class GetExtendedReferenceTablesResponse extends GRTBaseResponse
{
	@ElementList(required = false)
	public List<refSlotTypeDTO> SlotTypes;
	
	@ElementList(required = false)
	public List<refSlotScopeDTO> SlotScopes;
}
