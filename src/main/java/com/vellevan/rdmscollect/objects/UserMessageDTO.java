/*
 * Maps a message with sender and recipient ids, type, read flag, priority and body to XML. Every
 * element is required, so a record missing any one fails to deserialize.
 */
package com.vellevan.rdmscollect.objects;

import java.util.Date;

import org.simpleframework.xml.Element;

public class UserMessageDTO extends BaseDTO {

    @Element
    public int MessageId;

    @Element
    public String MessageGuid;

    @Element
    public int FromUserId;

    @Element
    public int ToId;

    @Element
    public int MessageType;

    @Element
    public boolean ToUser;

    @Element
    public Date Timestamp;

    @Element
    public String MessageBody;

    @Element
    public boolean IsRead;

    /**
     * Priority is a byte, so only values from -128 to 127 fit.
     */
    @Element
    public byte Priority;

    @Element
    public String toUserNames;

}
