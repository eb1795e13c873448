// Stand-in for the ArcGIS Runtime 10.x class EsriSecurityException: a service error about credentials or certificates.
package com.esri.core.io;

public class EsriSecurityException extends EsriServiceException {
	private static final long serialVersionUID = 1L;

	public EsriSecurityException(int code, String message) {
		super(code, message);
	}

	public EsriSecurityException(int code, String message, Throwable cause) {
		super(code, message, cause);
	}
}
