/*
 * Maps a question record to XML, holding its own values plus lists of integer ids for related
 * records. Id, SortOrder, Text, Required, CategoryId and Answers must be present to deserialize,
 * and every other element may be missing.
 */
package com.vellevan.rdmscollect.objects;

import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class QuestionDTO extends BaseDTO {

    @Element
    public int Id;

    @Element(required = false)
    public int AssessmentId;

    @Element(required = false)
    public int Type;

    @Element
    public int SortOrder;

    @Element
    public String Text;

    @Element(required = false)
    public String HelpText;

    @Element(required = false)
    public boolean IsVisible;

    @Element
    public boolean Required;

    @Element
    public int CategoryId;

    @Element(required = false)
    public boolean isActive;

    @Element(required = false)
    public boolean isDeleted;

    @Element(required = false)
    public Date DateCreated;

    @Element(required = false)
    public Date DateUpdated;

    @ElementList(required = false)
    public List<Integer> CustomReports;

    /**
     * Answers is the only required list. The four optional lists stay null rather than empty when
     * their elements are absent.
     */
    @ElementList
    public List<Integer> Answers;

    @ElementList(required = false)
    public List<Integer> CustomThemes;

    @ElementList(required = false)
    public List<Integer> QuestionBranches;

    @ElementList(required = false)
    public List<Integer> UsersReports;

    /**
     * An absent refQuestionTypeID reads as 0, the same as an explicit 0.
     */
    @Element(required = false)
    public int refQuestionTypeID;

}
