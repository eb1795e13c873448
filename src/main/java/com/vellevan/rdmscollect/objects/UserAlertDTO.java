/*
 * Holds an alert guid, body text and timestamp as XML elements, and all three must be present.
 */
package com.vellevan.rdmscollect.objects;

import java.util.Date;

import org.simpleframework.xml.Element;

public class UserAlertDTO extends BaseDTO {

    @Element
    public String AlertGuid;

    @Element
    public String AlertBody;

    @Element
    public Date Timestamp;

}
