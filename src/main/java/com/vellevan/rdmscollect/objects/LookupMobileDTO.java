/*
 * Simple XML mapping of a lookup in mobile form: the same key, value and ids, with no dates or
 * flags.
 */
package com.vellevan.rdmscollect.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class LookupMobileDTO extends BaseDTO {
	@Element
	public int LookupId;
	
	@Element
	public int LookupStatusId;

	@Element
	public String Key;
	
	@Element
	public String Value;
	
	@Element
	public int AssessmentId;
}
