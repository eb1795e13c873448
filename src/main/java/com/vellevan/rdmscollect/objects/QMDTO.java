/*
 * Maps a compact record to XML. Id, Txt, SO, Req and CId must be present; the other elements may
 * be absent and then fall back to 0, false or null.
 */
package com.vellevan.rdmscollect.objects;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class QMDTO extends BaseDTO {

    @Element
    public int Id;

    @Element(required = false)
    public int AssessmentId;

    @Element(required = false)
    public int Type;

    @Element(required = false)
    public boolean IsVis;

    @Element
    public String Txt;

    @Element(required = false)
    public String HT;

    /**
     * Ans is optional and has no initializer, so a missing list leaves it null rather than empty.
     */
    @ElementList(required = false)
    public List<Integer> Ans;

    @Element
    public int SO;

    @Element
    public boolean Req;

    @Element(required = false)
    public int QTID;

    @Element
    public int CId;

}
