/*
 * Bundles, for one ProgramId, five lists of mobile objects into a single XML element. Every
 * element here is required, so XML lacking any one of the lists fails to deserialize.
 */
package com.vellevan.rdmscollect.objects;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class ProgramRefreshDTO extends BaseDTO {

    @Element
    public int ProgramId;

    @ElementList
    public List<OpAreaMobileDTO> OpAreas;

    @ElementList
    public List<LookupStatusMobileDTO> LookupStatuses;

    @ElementList
    public List<LocationMobileDTO> Locations;

    @ElementList
    public List<MapServiceMobileDTO> MapServices;

    @ElementList
    public List<CustomMobileDTO> Custom;

}
