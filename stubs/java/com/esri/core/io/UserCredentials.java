// Stand-in for the ArcGIS Runtime 10.x class UserCredentials: a user's account or token for secured services.
package com.esri.core.io;

import java.io.Serializable;

public class UserCredentials implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum AuthenticationType {
		HTTP, TOKEN
	}

	private AuthenticationType authenticationType;
	private String userName;
	private String password;
	private String token;
	private long tokenExpiry;
	private String referer;
	private String tokenServiceUrl;
	private boolean sslRequired;

	public UserCredentials() {
	}

	/** A copy of source; a null source gives empty credentials. */
	public UserCredentials(UserCredentials source) {
		if (source != null) {
			this.authenticationType = source.authenticationType;
			this.userName = source.userName;
			this.password = source.password;
			this.token = source.token;
			this.tokenExpiry = source.tokenExpiry;
			this.referer = source.referer;
			this.tokenServiceUrl = source.tokenServiceUrl;
			this.sslRequired = source.sslRequired;
		}
	}

	public AuthenticationType getAuthenticationType() {
		return this.authenticationType;
	}

	public void setAuthenticationType(AuthenticationType authenticationType) {
		this.authenticationType = authenticationType;
	}

	public String getUserName() {
		return this.userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/** The account for HTTP authentication. */
	public void setUserAccount(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public String getPassword() {
		return this.password;
	}

	public String getToken() {
		return this.token;
	}

	/** Sets the token, its expiry in epoch milliseconds and the referer it was issued for. */
	public void setUserToken(String token, long expiry, String referer) {
		this.token = token;
		this.tokenExpiry = expiry;
		this.referer = referer;
	}

	public String getReferer() {
		return this.referer;
	}

	public String getTokenServiceUrl() {
		return this.tokenServiceUrl;
	}

	public void setTokenServiceUrl(String tokenServiceUrl) {
		this.tokenServiceUrl = tokenServiceUrl;
	}

	public boolean isSSLRequired() {
		return this.sslRequired;
	}

	public void setSSLRequired(boolean sslRequired) {
		this.sslRequired = sslRequired;
	}
}
