/*
 * Response carrying a required list of sector records.
 */
package com.vellevan.collectlibrary.requests;

import com.vellevan.rdmscollect.objects.SectorMobileDTO;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class GetSectorsResponse extends GRTBaseResponse {

	@ElementList
	public List<SectorMobileDTO> Sectors;
}
