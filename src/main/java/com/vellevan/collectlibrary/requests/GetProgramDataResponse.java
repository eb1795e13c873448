/*
 * Response carrying program data, which is optional and stays null when not sent.
 */
package com.vellevan.collectlibrary.requests;

import com.vellevan.rdmscollect.objects.ProgramRefreshDTO;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class GetProgramDataResponse extends GRTBaseResponse
{
	@Element(required=false)
	public ProgramRefreshDTO ProgramData;
}
