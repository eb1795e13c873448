// Stand-in for the ArcGIS Runtime 10.x class HttpRequestHandler: a GET request to a service over the platform's HttpURLConnection.
package com.esri.core.internal.io.handler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import android.util.Base64;

import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

public class HttpRequestHandler {
	/**
	 * Sends params as the query of a GET to url, with the context's token, account or referer,
	 * and returns the body. An HTTP error status is thrown as an EsriServiceException with that code.
	 */
	public static InputStream openInputStream(String url, Map<String, String> params, ServiceContext context) throws Exception {
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (params != null) {
			query.putAll(params);
		}
		UserCredentials credentials = context == null ? null : context.credentials;
		if (credentials != null && credentials.getAuthenticationType() == UserCredentials.AuthenticationType.TOKEN && credentials.getToken() != null) {
			query.put("token", credentials.getToken());
		}
		StringBuilder u = new StringBuilder(url);
		char separator = url.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, String> e : query.entrySet()) {
			u.append(separator).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			separator = '&';
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(u.toString()).openConnection();
		if (credentials != null && credentials.getAuthenticationType() == UserCredentials.AuthenticationType.HTTP && credentials.getUserName() != null) {
			String account = credentials.getUserName() + ":" + (credentials.getPassword() == null ? "" : credentials.getPassword());
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(account.getBytes("UTF-8"), Base64.NO_WRAP));
		}
		if (credentials != null && credentials.getReferer() != null) {
			connection.setRequestProperty("Referer", credentials.getReferer());
		}
		int status = connection.getResponseCode();
		if (status >= 400) {
			connection.disconnect();
			throw new EsriServiceException(status, connection.getResponseMessage() + " - " + url);
		}
		return connection.getInputStream();
	}
}
