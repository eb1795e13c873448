/*
 * Holds the program list and extended reference tables from one data refresh.
 */
package com.vellevan.collectlibrary;

import com.vellevan.collectlibrary.requests.GetExtendedReferenceTablesResponse;

import java.util.ArrayList;

public class RefreshData {
	public ArrayList<ProgramData> programs;
	public GetExtendedReferenceTablesResponse extRefResp; 
}
