/*
 * Integer codes for a program key. ReportSummary checks for oparea (3) to choose its subtitle.
 */
package com.vellevan.collectlibrary.helpers;

public class ProgramKey {
	public static final int unknown = 0;
	public static final int none = 1;
	public static final int subject = 2;
	public static final int oparea = 3;
}
