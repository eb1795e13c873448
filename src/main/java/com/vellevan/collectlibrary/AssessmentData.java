package com.vellevan.collectlibrary;

import com.vellevan.collectlibrary.requests.GetAssessmentDefinitionResponse;

/**
 * @class AssessmentData
 * 
 *        Container class for the Assessment data
 */

public class AssessmentData {

	/**
	 * Assessment definition returned by the definition request.
	 */
	public GetAssessmentDefinitionResponse assessmentDef;

}
