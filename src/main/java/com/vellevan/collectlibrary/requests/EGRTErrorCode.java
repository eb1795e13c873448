/*
 * Error codes a response can carry, each paired with an integer equal to its declaration position,
 * from 0 for NoError to 18.
 */
package com.vellevan.collectlibrary.requests;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public enum EGRTErrorCode {	
	NoError(0),
	UnhandledInternalException(1),
	GarbledData(2),
	BadParameter(3),
	DataAlreadyPresent(4),
	DataTierError(5),
	FusionRoutingError(6),
	MissingRequiredData(7),
	InternalFault(8),
	CommunicationError(9),
	RemoteSystemError(10),
	OperationalError(11),
	SecurityError(12),
	AuthenticationFailure(13),
	DataImportError(14),
	OperationFailed(15),
	RequestDenied(16),
	ConfigurationErro(17),
	NotImplementedError(18);
	
	EGRTErrorCode(int value){
		setIntVal(value);
	}
	
	/**
	 * Public, and enum constants are single shared instances, so a call here changes the value for
	 * every user of that constant.
	 */
	public void setIntVal(int intVal) {
		this.intVal = intVal;
	}

	public int getIntVal() {
		return intVal;
	}
	
	@Element
	private int intVal;
};
