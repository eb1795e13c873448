/*
 * Response listing programs in a required list typed as a concrete ArrayList rather than List.
 */
package com.vellevan.collectlibrary.requests;

import com.vellevan.rdmscollect.objects.ProgramMobileDTO;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class GetProgramsResponse extends GRTBaseResponse {
	@ElementList
	public ArrayList<ProgramMobileDTO> Programs;
}
