// Stand-in for the ArcGIS Runtime 10.x class ServiceInfoTask: fetches a layer's service information (GET url?f=json).
package com.esri.core.internal.tasks.ags;

import java.util.HashMap;
import java.util.Map;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.io.handler.ServiceContext;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;

public class ServiceInfoTask {
	private final RequestOptions options;
	private final String url;
	private final UserCredentials credentials;

	public ServiceInfoTask(String url, UserCredentials credentials) {
		this(null, url, credentials);
	}

	public ServiceInfoTask(RequestOptions options, String url, UserCredentials credentials) {
		this.options = options;
		this.url = url;
		this.credentials = credentials;
	}

	/** The service's answer; an error answer is thrown as an EsriServiceException. */
	public LayerServiceInfo execute() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "json");
		if (this.options != null && this.options.useAdvancedSymbols) {
			params.put("returnAdvancedSymbols", "true");
		}
		return LayerServiceInfo.fromJson(JsonUtil.parserFromStream(HttpRequestHandler.openInputStream(this.url, params,
				ServiceContext.create(this.url, this.credentials))));
	}
}
