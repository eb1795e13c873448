/*
 * Describes one program as an XML element for the Simple XML framework. Elements marked
 * required=false may be missing when XML is read. When they are missing, OrganizationId and
 * CustomTableId read as 0 and Deleted reads as false, so a sent 0 and an absent value look the
 * same.
 */
package com.vellevan.rdmscollect.objects;

import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class ProgramDTO extends BaseDTO {

    @Element
    public int Id;

    @Element
    public String Name;

    @Element(required = false)
    public String Description;

    @Element
    public boolean Active;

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

    @Element(required = false)
    public boolean Deleted;

    @ElementList(required = false)
    public List<Integer> OpAreas;

    @ElementList(required = false)
    public List<Integer> LocationTypes;

    /**
     * Sectors is a required list, unlike OpAreas and LocationTypes. XML without it fails to
     * deserialize, while those two optional lists stay null when absent.
     */
    @ElementList
    public List<Integer> Sectors;

}
