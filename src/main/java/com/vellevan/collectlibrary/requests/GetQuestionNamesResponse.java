/*
 * Response holding a required list of question name records.
 */
package com.vellevan.collectlibrary.requests;

import com.vellevan.rdmscollect.objects.QuestionNameDTO;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class GetQuestionNamesResponse extends GRTBaseResponse
{
	@ElementList
	public List<QuestionNameDTO> QuestionNames;
}
