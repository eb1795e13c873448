/*
 * Holds a SlotBindingId, TargetId, SlotExpression and refSlotTypeId as XML elements, all four
 * required.
 */
package com.vellevan.rdmscollect.objects;

import org.simpleframework.xml.Element;

public class SlotBindingDTO extends BaseDTO {

    @Element
    public int SlotBindingId;

    @Element
    public int TargetId;

    @Element
    public String SlotExpression;

    @Element
    public int refSlotTypeId;

}
