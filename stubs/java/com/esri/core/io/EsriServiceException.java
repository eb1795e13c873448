// Stand-in for the ArcGIS Runtime 10.x class EsriServiceException: an error answered by a service, with its code.
package com.esri.core.io;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

import com.esri.core.internal.util.JsonUtil;

public class EsriServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int code;

	public EsriServiceException(int code, String message) {
		super(message);
		this.code = code;
	}

	public EsriServiceException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}

	/** The error in a service answer {"error":{"code":..,"message":..,"details":[..]}}. */
	public static EsriServiceException fromJson(JsonParser parser) {
		try {
			return fromValue(JsonUtil.readValue(parser));
		} catch (Exception e) {
			return new EsriServiceException(0, "The service error could not be read: " + e.getMessage(), e);
		}
	}

	/** The error in a Geotrigger service answer, given as text. */
	public static EsriServiceException fromGeotriggerJson(String json) {
		try {
			return fromValue(JsonUtil.readValue(JsonUtil.createParser(json)));
		} catch (Exception e) {
			return new EsriServiceException(0, "The service error could not be read: " + e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private static EsriServiceException fromValue(Object value) {
		Map<String, Object> m = value instanceof Map ? (Map<String, Object>) value : null;
		if (m != null && m.get("error") instanceof Map) {
			m = (Map<String, Object>) m.get("error");
		}
		if (m == null) {
			return new EsriServiceException(0, "");
		}
		StringBuilder message = new StringBuilder(m.get("message") == null ? "" : m.get("message").toString());
		if (m.get("details") instanceof List) {
			for (Object detail : (List<Object>) m.get("details")) {
				message.append(' ').append(detail);
			}
		}
		return new EsriServiceException(m.get("code") instanceof Number ? ((Number) m.get("code")).intValue() : 0, message.toString());
	}
}
