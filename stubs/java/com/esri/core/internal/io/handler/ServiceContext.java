// Stand-in for the ArcGIS Runtime 10.x class ServiceContext: the URL and credentials a service request is made with.
package com.esri.core.internal.io.handler;

import com.esri.core.io.UserCredentials;

public class ServiceContext {
	public final String url;
	public UserCredentials credentials;

	private ServiceContext(String url, UserCredentials credentials) {
		this.url = url;
		this.credentials = credentials;
	}

	public static ServiceContext create(String url, UserCredentials credentials) {
		return new ServiceContext(url, credentials);
	}
}
