/*
 * Carries the required sector fields of SectorDTO, including the Assessments list, without its
 * flags and dates. Every element here must be present to deserialize.
 */
package com.vellevan.rdmscollect.objects;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class SectorMobileDTO extends BaseDTO {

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

    @ElementList
    public List<Integer> Assessments;

}
