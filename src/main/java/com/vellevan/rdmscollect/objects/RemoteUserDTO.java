/*
 * Maps account and user ids, a user name and an update date to XML. Every field but Enabled is
 * required, including DateUpdated, and a missing Enabled reads as false.
 */
package com.vellevan.rdmscollect.objects;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class RemoteUserDTO extends BaseDTO {

    @Element
    public int Id;

    @Element
    public int AccountID;

    @Element
    public int UserID;

    @Element
    public String UserName;

    @Element
    public Date DateUpdated;

    @Element(required = false)
    public boolean Enabled;

}
