/*
 * Portion response extended with the id of the question the media answers.
 */
package com.vellevan.collectlibrary.requests;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class PostAssessmentMediaAnswerPortionResponse extends PostAssessmentMediaPortionResponse
{
	@Element
	public int QuestionId;
}
