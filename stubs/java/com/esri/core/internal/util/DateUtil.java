// Stand-in for the ArcGIS Runtime 10.x class DateUtil: date attribute values as epoch milliseconds.
package com.esri.core.internal.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	/** A Number, Date, Calendar or numeric text as epoch milliseconds; Long.MIN_VALUE for anything else. */
	public static long toMillis(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		if (value instanceof Calendar) {
			return ((Calendar) value).getTimeInMillis();
		}
		try {
			return value == null ? Long.MIN_VALUE : Long.parseLong(value.toString().trim());
		} catch (NumberFormatException e) {
			return Long.MIN_VALUE;
		}
	}
}
