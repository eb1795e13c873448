/*
 * Media post response extended with the id of the question the media answers.
 */
package com.vellevan.collectlibrary.requests;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class PostAssessmentMediaAnswerResponse extends
		PostAssessmentMediaResponse
{
	@Element
	public int QuestionId;
}
