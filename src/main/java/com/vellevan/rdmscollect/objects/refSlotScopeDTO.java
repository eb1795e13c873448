/*
 * Pairs a refSlotScopeId with its Description; both XML elements are required.
 */
package com.vellevan.rdmscollect.objects;

import org.simpleframework.xml.Element;

public class refSlotScopeDTO extends BaseDTO {

    @Element
    public int refSlotScopeId;

    @Element
    public String Description;

}
