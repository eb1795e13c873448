/*
 * Simple XML mapping of a message record with sender and recipient ids, type, body, GUID,
 * timestamp and read state.
 */
package com.vellevan.rdmscollect.objects;

import java.util.Date;

import org.simpleframework.xml.Element;

public class MessageDTO extends BaseDTO {
	@Element
	public int MessageId;
	
	/**
	 * Priority is held in a byte, so values must fit in -128 to 127.
	 */
	@Element
	public byte Priority;
	
	@Element
	public int FromUserId;
	
	@Element
	public int ToId;
	
	@Element
	public boolean ToUser;
	
	@Element
	public int MessageType;
	
	@Element
	public String MessageBody;
	
	@Element
	public String MessageGuid;
	
	@Element
	public Date Timestamp;
	
	@Element
	public boolean IsRead;
}
