/*
 * Exact, case-sensitive string names for value types such as text, numeric, date, picture and
 * polygon.
 */
package com.vellevan.collectlibrary.helpers;

public class SIPType {
	public static final String AUDIO = "Audio";
	public static final String BOOLEAN = "Boolean";
	public static final String DATE = "Date";
	public static final String DATETIME = "DateTime";
	public static final String EMAIL = "EMail";
	public static final String IDENTIFY = "Identify";
	public static final String LAT_LONG = "LatLong";
	public static final String NUMERIC = "Numeric";
	public static final String ADDRESS = "StreetAddress";
	public static final String PICTURE = "Picture";
	public static final String POLYGON = "Polygon";
	public static final String POLYLINE = "Polyline";
	public static final String SIGNATURE = "Signature";
	public static final String SKETCH = "Sketch";
	public static final String TEXT = "Text";
	public static final String TIME = "Time";
	public static final String VIDEO = "Video";
	public static final String ALPHANUMERIC = "Alphanumeric";
}
