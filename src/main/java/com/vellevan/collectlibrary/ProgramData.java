/*
 * Groups a list of assessments with the program-data and sectors responses in one public, mutable
 * holder; nothing here sets them, so each starts as null.
 */
package com.vellevan.collectlibrary;

import com.vellevan.collectlibrary.requests.GetProgramDataResponse;
import com.vellevan.collectlibrary.requests.GetSectorsResponse;

import java.util.ArrayList;

/**
 * Container for the program data.
 */
public class ProgramData
{
	public ArrayList<AssessmentData> assessments;
	public GetProgramDataResponse programDataResponse;	
	public GetSectorsResponse  sectorsResponse;
}
