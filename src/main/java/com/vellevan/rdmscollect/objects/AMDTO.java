/*
 * Simple XML mapping of a compact answer record, with required id, question id, text and sort
 * order.
 */
package com.vellevan.rdmscollect.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class AMDTO extends BaseDTO {
	@Element
	public int Id;
	
	@Element
	public int QId;
	
	@Element
	public String Txt;
	
	@Element
	public int SO;
	
	/**
	 * Optional primitives absent from the XML keep their defaults of 0 and false.
	 */
	@Element(required=false)
	public int AssessmentId;
	
	@Element(required=false)
	public boolean IsVis;
}
