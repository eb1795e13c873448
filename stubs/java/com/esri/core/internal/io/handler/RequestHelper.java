// Stand-in for the ArcGIS Runtime 10.x class RequestHelper: builds service requests and checks their answers, for ServiceRequestHandler.
package com.esri.core.internal.io.handler;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonParser;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

public class RequestHelper implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Longest URL sent as a GET; longer requests are posted. */
	private static final int MAX_GET_LENGTH = 2048;

	/** Adds params to requestParams; true when they fit in a GET URL. */
	protected static boolean buildParams(String url, Map<String, String> params, List<NameValuePair> requestParams) {
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				requestParams.add(new BasicNameValuePair(e.getKey(), e.getValue()));
			}
		}
		return url.length() + 1 + URLEncodedUtils.format(requestParams, "UTF-8").length() <= MAX_GET_LENGTH;
	}

	protected static HttpUriRequest createGetRequest(String url, List<NameValuePair> params, String referer) {
		String query = URLEncodedUtils.format(params, "UTF-8");
		HttpGet get = new HttpGet(query.isEmpty() ? url : url + (url.indexOf('?') < 0 ? '?' : '&') + query);
		if (referer != null) {
			get.addHeader("Referer", referer);
		}
		return get;
	}

	protected static HttpPost createPostRequest(String url, List<NameValuePair> params, String referer) {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(params, org.apache.http.Consts.UTF_8));
		if (referer != null) {
			post.addHeader("Referer", referer);
		}
		return post;
	}

	protected static HttpUriRequest createJsonRequest(String url, String jsonBody) {
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(jsonBody == null ? "" : jsonBody, ContentType.APPLICATION_JSON));
		return post;
	}

	protected static String getReferer(ServiceContext context) {
		return context == null || context.credentials == null ? null : context.credentials.getReferer();
	}

	protected static String getToken(ServiceContext context) {
		return context == null || context.credentials == null ? null : context.credentials.getToken();
	}

	/** With credentials that require SSL, an http URL is sent as https. */
	protected static String resolveUrl(String url, ServiceContext context) {
		if (url != null && url.startsWith("http:") && context != null && context.credentials != null && context.credentials.isSSLRequired()) {
			return "https:" + url.substring(5);
		}
		return url;
	}

	/** Registers the account of HTTP credentials for the URL's host. */
	protected static void applyCredentials(String url, UserCredentials credentials) {
		URI uri = URI.create(url);
		HttpExecutor.CREDENTIALS.setCredentials(new AuthScope(uri.getHost(), uri.getPort()),
				new UsernamePasswordCredentials(credentials.getUserName(), credentials.getPassword()));
	}

	/** Throws an HttpResponseException, with the status text as message, for any status other than 2xx. */
	protected static void checkResponse(HttpResponse response) throws IOException {
		int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300) {
			throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
		}
	}

	/**
	 * Checks a service answer for an error object near its start. Authorization failures (401,
	 * 403, 499) are handed back in errorBox as -10001; an invalid token (498) is refreshed once
	 * and the URL returned so the request is repeated, then handed back as -10002; other errors
	 * are thrown. Null when the request is not to be repeated.
	 */
	protected static String reconcileResponse(String responseText, JsonParser parser, String url, EsriSecurityException[] errorBox, int attempt,
			ServiceContext context) throws Exception {
		String head = responseText.length() > 15 ? responseText.substring(0, 15) : responseText;
		if (!head.contains("\"error\"")) {
			return null;
		}
		EsriServiceException error = EsriServiceException.fromJson(parser);
		int code = error.getCode();
		if (code == 401 || code == 403 || code == 499 || error.getMessage().contains("Unauthorized access")) {
			errorBox[0] = new EsriSecurityException(-10001, "Unauthorized access to a secure service - " + url);
		} else if (code == 498 && attempt < 2) {
			refreshToken(context, attempt + 1);
			return url;
		} else if (code == 498) {
			errorBox[0] = new EsriSecurityException(-10002, "Invalid token used to access a secure service - " + url);
		} else {
			throw error;
		}
		return null;
	}

	/** Renews the token of OAuth credentials; other credentials cannot be renewed. */
	protected static void refreshToken(ServiceContext context, int attempt) throws Exception {
		if (context != null && context.credentials instanceof OAuthCredentials) {
			((OAuthCredentials) context.credentials).refreshAccessToken();
		} else {
			throw new EsriSecurityException(-10002, "The token cannot be renewed without OAuth credentials");
		}
	}
}
