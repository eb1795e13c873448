// Stand-in for the ArcGIS Runtime 10.x class OAuthTokenClient: sends a token request to an OAuth 2.0 token service.
package com.esri.core.internal.tasks.oauth;

import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;

public class OAuthTokenClient {
	private final OAuthTokenRequest request;
	private final String tokenServiceUrl;

	public OAuthTokenClient(OAuthTokenRequest request, String tokenServiceUrl) {
		this.request = request;
		this.tokenServiceUrl = tokenServiceUrl;
	}

	/** The service's token answer; an error answer is thrown as an EsriServiceException. */
	@SuppressWarnings("unchecked")
	public OAuthTokenResponse requestToken() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "json");
		params.put("grant_type", "refresh_token");
		params.put("client_id", this.request.clientId);
		params.put("client_secret", this.request.clientSecret);
		params.put("refresh_token", this.request.refreshToken);
		String answer = new Scanner(HttpRequestHandler.openInputStream(this.tokenServiceUrl, params, null), "UTF-8").useDelimiter("\\A").next();
		if (answer.contains("\"error\"")) {
			throw EsriServiceException.fromJson(JsonUtil.createParser(answer));
		}
		return new OAuthTokenResponse((Map<String, Object>) JsonUtil.readValue(JsonUtil.createParser(answer)));
	}
}
