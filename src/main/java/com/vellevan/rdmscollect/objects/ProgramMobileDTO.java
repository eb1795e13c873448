/*
 * Carries the program fields of ProgramDTO except Active and Deleted, mapped to XML element by
 * element. A missing optional int reads as 0.
 */
package com.vellevan.rdmscollect.objects;

import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class ProgramMobileDTO extends BaseDTO {

    @Element
    public int Id;

    @Element
    public String Name;

    @Element(required = false)
    public String Description;

    @Element(required = false)
    public int OrganizationId;

    @Element(required = false)
    public Date DateCreated;

    @Element(required = false)
    public Date DateUpdated;

    @Element(required = false)
    public int CustomTableId;

    @Element
    public int SortOrder;

    @ElementList(required = false)
    public List<Integer> OpAreas;

    @ElementList(required = false)
    public List<Integer> LocationTypes;

    /**
     * Sectors is required here too. The two optional lists above stay null when their elements are
     * absent.
     */
    @ElementList
    public List<Integer> Sectors;

}
