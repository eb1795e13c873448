/*
 * Maps a slot type with its SlotName and refSlotScopeId to XML. Only refQuestionTypeId is
 * optional, and it reads as 0 when absent.
 */
package com.vellevan.rdmscollect.objects;

import org.simpleframework.xml.Element;

public class refSlotTypeDTO extends BaseDTO {

    @Element
    public int refSlotTypeId;

    @Element
    public String SlotName;

    @Element
    public int refSlotScopeId;

    @Element(required = false)
    public int refQuestionTypeId;

}
