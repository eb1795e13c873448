/*
 * Pairs a QuestionId with a required Name and an optional AssessmentId, which reads as 0 when
 * absent.
 */
package com.vellevan.rdmscollect.objects;

import org.simpleframework.xml.Element;

public class QuestionNameDTO extends BaseDTO {

    @Element
    public int QuestionId;

    @Element
    public String Name;

    @Element(required = false)
    public int AssessmentId;

}
