/*
 * Simple XML mapping of one refresh bundle: an assessment in mobile form plus required lists of
 * its categories, Questions, answers, lookups and question branches.
 */
package com.vellevan.rdmscollect.objects;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class AssessmentRefreshDTO extends BaseDTO {
	@Element
	public AssessmentMobileDTO Assessment;
	
	@ElementList
	public List<CategoryMobileDTO> Categories;
	
	@ElementList
	public List<QMDTO> Questions;
	
	@ElementList
	public List<AMDTO> Answers;
	
	@ElementList
	public List<LookupMobileDTO> Lookups;
	
	@ElementList
	public List<QuestionBranchMobileDTO> QuestionBranches;
	
	/**
	 * SmartCopySources and Children are optional and stay null when they are missing.
	 */
	@ElementList(required=false)
	public List<AssessmentCopyOpMobileDTO> SmartCopySources;
	
	/**
	 * AssessmentId is a separate required element next to the nested Assessment.
	 */
	@Element
	public int AssessmentId;
	
	@ElementList(required=false)
	public List<Integer> Children;
}
