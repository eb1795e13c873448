package com.esri.core.internal.io.handler;

import com.esri.core.io.UserCredentials;
import com.esri.core.internal.tasks.oauth.OAuthTokenClient;
import com.esri.core.internal.tasks.oauth.OAuthTokenRequest;
import com.esri.core.internal.tasks.oauth.OAuthTokenResponse;
import com.esri.core.internal.util.StringUtil;

/**
 * OAuth specific user credentials class made available for integration into the UI.
 * 
 */
public class OAuthCredentials extends UserCredentials {
  private static final long serialVersionUID = -7227655920354860919L;
  
  /** The application client id */
  private String clientId;
  
  /** The application client secret/ passphrase */
  private String clientSecret;
  
  /** The last used OAuth 2.0 refresh token */
  private String refreshToken;
  
  /** The account id of the refresh token requestee */
  private String accountId;
  
  /** The account base URL */
  private String baseUrl;
  
  public String getClientId() {
	  return clientId;
  }
  
  public String getClientSecret() {
	  return clientSecret;
  }
  
  public String getRefreshToken() {
	  return refreshToken;
  }
  
  public String getAccountId() {
	  return accountId;
  }
  
  public String getBaseUrl() {
	  return baseUrl;
  }
  
  public OAuthCredentials(String baseUrl, String clientId, String clientSecret,
		  OAuthTokenResponse response) {
	  this.clientId = clientId;
	  this.clientSecret = clientSecret;
	  this.refreshToken = response.getRefreshToken();
	  this.accountId = response.getAccountId();
	  this.baseUrl = baseUrl;
	  setUserName(response.getUserName());
	  setSSLRequired(response.isSslRequired());
	  // expiresIn is in seconds and the expiry is in epoch milliseconds. For example, 1800 gives
	  // now + 1,800,000 ms.
	  setUserToken(response.getAccessToken(), 
			(System.currentTimeMillis()+response.getExpiresIn()*1000), clientSecret);
	  // Refreshes are sent to baseUrl followed by /oauth2/token.
	  setTokenServiceUrl(baseUrl+"/oauth2/token");
	  // The TOKEN type makes the request handlers attach the access token.
	  setAuthenticationType(AuthenticationType.TOKEN);
  }
  
  /**
   * Copies the secret, client id, refresh token, account id and base URL. A null source only reaches the
   * superclass constructor.
   */
  public OAuthCredentials(OAuthCredentials copySource) {
	  super(copySource);
	  if(copySource != null) {
		  this.clientSecret = copySource.clientSecret;
		  this.clientId = copySource.clientId;
		  this.refreshToken = copySource.refreshToken;
		  this.accountId = copySource.accountId;
		  this.baseUrl = copySource.baseUrl;
	  }
  }
  
  /**
   * Gets a valid copy of the credentials object
   */
  public UserCredentials getCopy() {
    return new OAuthCredentials(this);
  }
  
  /**
   * Uses the built-in refresh token to gain a new, valid access token. The
   * old access token becomes invalid.
   */
  public void refreshAccessToken() throws Exception {
    // Uses the stored refresh token. If the request throws, no field has changed yet.
    OAuthTokenRequest request = new OAuthTokenRequest(clientId, clientSecret,
      refreshToken);
    OAuthTokenClient client = new OAuthTokenClient(
      request, getTokenServiceUrl());
    OAuthTokenResponse response = client.requestToken();
    
    // replace the refresh token if one was supplied
    // otherwise keep the old one
    String newRefreshToken = response.getRefreshToken();
    // A null or empty refresh token in the response keeps the current one, so later refreshes
    // still work.
    if(newRefreshToken != null && !newRefreshToken.isEmpty())
      refreshToken = newRefreshToken;
    
    setUserToken(response.getAccessToken(), 
      (System.currentTimeMillis()+response.getExpiresIn()*1000), clientSecret);
  }
  
  /**
   * Determines whether there is enough information to attempt an OAuth
   * request or not.
   *
   * @return True if the basic OAuth properties are all set
   */
  public boolean hasCredentials() {
    // The client secret, access token and refresh token must all pass StringUtil.isNotEmpty.
    return StringUtil.isNotEmpty(clientSecret)
        && StringUtil.isNotEmpty(getToken())
        && StringUtil.isNotEmpty(refreshToken);
  }
  
  public boolean isEmpty() {
    // Empty means at least one of those three fails the check.
    return !hasCredentials();
  }
}
