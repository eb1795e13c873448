// Stand-in for the ArcGIS Runtime 10.x class HttpExecutor: runs Apache HttpClient requests with the platform's TLS settings; it offers no NTLM engine.
package com.esri.core.internal.io.handler;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpExecutor implements NTLMEngine {
	/** Accounts registered for HTTP authentication, by host. */
	static final BasicCredentialsProvider CREDENTIALS = new BasicCredentialsProvider();
	private static CloseableHttpClient client;

	private static synchronized CloseableHttpClient client() {
		if (client == null) {
			client = HttpClients.custom()
					.setSSLSocketFactory(new SSLConnectionSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory(),
							HttpsURLConnection.getDefaultHostnameVerifier()))
					.setDefaultCredentialsProvider(CREDENTIALS).build();
		}
		return client;
	}

	public static HttpResponse execute(HttpUriRequest request) throws Exception {
		return client().execute(request);
	}

	public static Object execute(HttpUriRequest request, ResponseHandler<?> handler) throws Exception {
		return client().execute(request, handler);
	}

	@Override
	public String generateType1Msg(String domain, String workstation) throws NTLMEngineException {
		// Always throws, as the type 3 method below does, so this stub can never answer an NTLM
		// challenge, while Apache's NTLMEngine interface exists to build the type 1 and type 3
		// messages.
		throw new NTLMEngineException("NTLM authentication is not available");
	}

	@Override
	public String generateType3Msg(String username, String password, String domain, String workstation, String challenge)
			throws NTLMEngineException {
		throw new NTLMEngineException("NTLM authentication is not available");
	}
}
