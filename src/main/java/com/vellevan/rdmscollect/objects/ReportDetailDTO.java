/*
 * Holds one answer row of a report: the answer text and note for a QuestionId, plus a header guid
 * and id.
 */
package com.vellevan.rdmscollect.objects;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Data Transfer Object for ReportDetails
 */

@Root(name = "ReportDetailDTO")
public class ReportDetailDTO extends BaseDTO {

    /**
     * In XML these appear as ID and QuestionID, not as the field names. The -1 defaults stay until
     * a value is assigned or read.
     */
    @Element(name = "ID")
    public int Id = -1;

    @Element(name = "QuestionID")
    public int QuestionId = -1;

    @Element(required = false)
    public String AnswerText = "";

    @Element(required = false)
    public String Note = "";

    @Element(required = false)
    public Date DateCreated;

    @Element(required = false)
    public Date DateUpdated;

    @Element(required = false)
    public boolean isActive;

    @Element(required = false)
    public boolean isDeleted;

    /**
     * The empty-string default keeps this required element non-null when no guid has been
     * assigned.
     */
    @Element
    public String ReportHeaderGuid = "";

    @Element
    public int ReportHeaderId = -1;

}
