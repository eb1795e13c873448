// Stand-in for the ArcGIS Runtime 10.x class StringUtil: string checks.
package com.esri.core.internal.util;

public class StringUtil {
	public static boolean isNotEmpty(String value) {
		return value != null && value.trim().length() > 0;
	}
}
