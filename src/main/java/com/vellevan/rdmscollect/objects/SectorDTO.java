/*
 * Maps a sector record to XML. Id, Name, ProgramId, Icon, SortOrder and the Assessments id list
 * are required, while absent flags read as false and absent dates as null.
 */
package com.vellevan.rdmscollect.objects;

import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class SectorDTO extends BaseDTO {

    @Element
    public int Id;

    @Element
    public String Name;

    @Element
    public int ProgramId;

    @Element
    public String Icon;

    @Element
    public int SortOrder;

    @Element(required = false)
    public boolean isActive;

    @Element(required = false)
    public boolean isDeleted;

    @Element(required = false)
    public Date DateCreated;

    @Element(required = false)
    public Date DateUpdated;

    @ElementList
    public List<Integer> Assessments;

}
