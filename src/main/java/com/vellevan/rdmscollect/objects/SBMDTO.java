/*
 * Maps four values to XML. Ti, Se and St are required, and a missing SlotBindingId reads as 0.
 */
package com.vellevan.rdmscollect.objects;

import org.simpleframework.xml.Element;

public class SBMDTO extends BaseDTO {

    @Element
    public int Ti;

    @Element
    public String Se;

    @Element(required = false)
    public int SlotBindingId;

    @Element
    public int St;

}
