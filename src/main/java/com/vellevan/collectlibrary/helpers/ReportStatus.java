/*
 * Report status bit flags that can be combined in one long value, with tests for single flags.
 */
package com.vellevan.collectlibrary.helpers;

public class ReportStatus {
	public static final long NEW = 0;
	public static final long REVIEWED = 1;
	public static final long EDITED = 2;
	public static final long SHARED = 4;
	public static final long ARCHIVED = 8;
	public static final long WEBSERVICE = 16;
	public static final long CHECKEDOUT = 32;
	public static final long COMPLETE = 64;
	public static final long READONLY = 128;
	public static final long SENT = 256;
	
	/**
	 * True only when no flag is set at all.
	 */
	public static boolean New(long status) {
		return (status == 0);
	}
	
	/**
	 * Each test checks one bit, so flags can combine. For example, 66 (EDITED | COMPLETE) passes
	 * both Edited and Complete. SHARED and WEBSERVICE have constants but no test method here.
	 */
	public static boolean Reviewed(long status)
	{
		return ((status & REVIEWED) == REVIEWED);
	}
	
	public static boolean Edited(long status)
	{
		return ((status & EDITED) == EDITED);
	}
	
	public static boolean Sent(long status)
	{
		return ((status & SENT) == SENT);
	}
	
	public static boolean CheckedOut(long status)
	{
		return ((status & CHECKEDOUT) == CHECKEDOUT);
	}
	
	public static boolean Complete(long status)
	{
		return ((status & COMPLETE) == COMPLETE);
	}
	
	public static boolean ReadOnly(long status)
	{
		return ((status & READONLY) == READONLY);
	}
	
	public static boolean Archived(long status)
	{
		return ((status & ARCHIVED) == ARCHIVED);
	}

}
