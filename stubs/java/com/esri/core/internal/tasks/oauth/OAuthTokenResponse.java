// Stand-in for the ArcGIS Runtime 10.x class OAuthTokenResponse: the fields of an OAuth 2.0 token answer.
package com.esri.core.internal.tasks.oauth;

import java.util.Map;

public class OAuthTokenResponse {
	private final Map<String, Object> answer;

	OAuthTokenResponse(Map<String, Object> answer) {
		this.answer = answer;
	}

	private String text(String name) {
		return this.answer.get(name) == null ? null : this.answer.get(name).toString();
	}

	public String getAccessToken() {
		return text("access_token");
	}

	public String getRefreshToken() {
		return text("refresh_token");
	}

	public String getUserName() {
		return text("username");
	}

	public String getAccountId() {
		return text("account_id");
	}

	/** Seconds until the access token expires. */
	public long getExpiresIn() {
		return this.answer.get("expires_in") instanceof Number ? ((Number) this.answer.get("expires_in")).longValue() : 0;
	}

	public boolean isSslRequired() {
		return Boolean.TRUE.equals(this.answer.get("ssl"));
	}
}
