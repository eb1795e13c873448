/*
 * Message transmission channels, each carrying a fixed integer code from 0 to 4.
 */
package com.vellevan.rdmscollect.objects;

import org.simpleframework.xml.Element;

public enum ETransmissionType {
	Unknown(0),
	GRTMessaging(1), 
	Email(2),
	Twitter(3),
	SMS(4);

	@Element
	private int intVal;
	
	private ETransmissionType(int v) {
		setIntVal(v);
	}
	
	
	private void setIntVal(int intVal) {
		this.intVal = intVal;
	}
	public int getIntVal() {
		return intVal;
	}
	
	/**
	 * Checks each constant's code in turn. Any unmatched code, such as 7 or -1, returns Unknown
	 * instead of throwing.
	 */
	public static ETransmissionType getType(int intVal) {
		ETransmissionType rc = Unknown;
		
		if (intVal == GRTMessaging.intVal)
			rc = GRTMessaging;
		else if (intVal == Email.intVal)
			rc = Email;
		else if (intVal == Twitter.intVal)
			rc = Twitter;
		else if (intVal == SMS.intVal)
			rc = SMS;		
		
		return rc;
	}
}
