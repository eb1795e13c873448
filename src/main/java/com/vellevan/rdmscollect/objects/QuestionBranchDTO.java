/*
 * Maps a record linking QuestionId, AnswerId and HideId to XML. The four ids are required, while
 * the flags default to false and the dates to null when absent.
 */
package com.vellevan.rdmscollect.objects;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class QuestionBranchDTO extends BaseDTO {

    @Element
    public int Id;

    @Element
    public int QuestionId;

    @Element
    public int AnswerId;

    @Element
    public int HideId;

    @Element(required = false)
    public boolean isActive;

    @Element(required = false)
    public boolean isDeleted;

    @Element(required = false)
    public Date DateCreated;

    @Element(required = false)
    public Date DateUpdated;

}
