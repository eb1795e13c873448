/*
 * Holds the same answer row as ReportDetailDTO, with the same XML names and -1 or empty-string
 * defaults. It lacks the date, active and deleted fields.
 */
package com.vellevan.rdmscollect.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "ReportDetailMobileDTO")
public class ReportDetailMobileDTO extends BaseDTO {

    @Element(name = "ID")
    public int Id = -1;

    @Element(name = "QuestionID")
    public int QuestionId = -1;

    @Element(required = false)
    public String AnswerText = "";

    @Element(required = false)
    public String Note = "";

    @Element
    public String ReportHeaderGuid = "";

    @Element
    public int ReportHeaderId = -1;

}
