// Stand-in for the ArcGIS Runtime 10.x class OAuthTokenRequest: a refresh-token grant for an OAuth 2.0 token service.
package com.esri.core.internal.tasks.oauth;

public class OAuthTokenRequest {
	final String clientId;
	final String clientSecret;
	final String refreshToken;

	public OAuthTokenRequest(String clientId, String clientSecret, String refreshToken) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.refreshToken = refreshToken;
	}
}
