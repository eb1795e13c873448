/*
 * Media kinds with fixed integer codes 0 to 3, whose toString maps the stored code back to a name.
 */
package com.vellevan.collectlibrary.requests;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public enum EMediaType {
	Raw (0),
	Image (1),
	Audio (2),	
	Video (3);
		
	EMediaType(int value)
	{
		setIntVal(value);
	}
	
	private void setIntVal(int intVal) {
		this.intVal = intVal;
	}

	public int getIntVal() {
		return intVal;
	}

	@Element
	private int intVal;	
	
	@Override
	public String toString() {
		String retVal = "";
		// Switches on the stored code, not the constant, returning an empty string for any code
		// outside 0..3; the private setter keeps each constant's code fixed.
		switch(intVal) {
		case 0: // raw
			retVal = "Raw";
			break;
		case 1: // img
			retVal = "Image";
			break;
		case 2: // audio
			retVal = "Audio";
			break;
		case 3:	// video
			retVal = "Video";
		}
		return retVal;
	}
}
