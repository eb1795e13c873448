/*
 * Common response header: error code, pending-message flag and fault id, all required, with fault
 * info and message optional.
 */
package com.vellevan.collectlibrary.requests;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class GRTBaseResponse{

	@Element
	public EGRTErrorCode ErrorCode;
	
	@Element
	public boolean MessagesWaiting;
	
	@Element
	public String FaultID;
	
	@Element(required=false)
	public String FaultInfo;
	
	@Element(required=false)
	public String FaultMessage;

}
