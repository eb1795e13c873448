/*
 * Carries only the four required ids of QuestionBranchDTO, without its active, deleted and date
 * fields.
 */
package com.vellevan.rdmscollect.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class QuestionBranchMobileDTO extends BaseDTO {


    @Element
    public int Id;

    @Element
    public int QuestionId;

    @Element
    public int AnswerId;

    @Element
    public int HideId;
}
