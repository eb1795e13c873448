/*
 * Mutable holder for one message in the app, identified by its GUID for both equality and hashing.
 * It carries addressing, priority, read state, body and a database row id, and its ToId string
 * decides whether it counts as an alert or a chat message.
 */
package com.vellevan.rdmscollect.objects;

import java.util.Calendar;

public class MessageItem {
	private int messageId;
	private String messageGuid;
	private ETransmissionType messageType;
	private String fromUser;
	private String toId;	
	private boolean toUser;
	private byte priority;
	private Calendar timestamp;
	private boolean isRead;
	private String messageBody;
	private int databaseId;
	public boolean isReading;
	public int mesType;
	
	public String toUserNames;
	public void settoUserNames (String toUserNames) {
		this.toUserNames = toUserNames;
	}
	public String gettoUserNames() {
		return this.toUserNames;
	}
	
	private void setIsReading(boolean isReading) {
		this.isReading = isReading;
	}
	public void setmesType(int mesType) {
		this.mesType = mesType;
	}
	public int getmesType () {
		return this.mesType;
	}
	
	/**
	 * Sets every field except the timestamp to a placeholder: ids -1, empty strings, Unknown type,
	 * priority 0 and unread. The timestamp stays null.
	 */
	public MessageItem() {
		setMessageId(-1);
		setMessageGuid("");
		setMessageType(ETransmissionType.Unknown);
		setFromUser("");
		setToId("");
		setToUser(false);
		setPriority((byte)0);
		setDatabaseId(-1);
		setmesType(0);
		settoUserNames("");
		setIsReading(false);
		setRead(false);
		setMessageBody("");
	}	
	
	public void setDatabaseId(int databaseId) {
		this.databaseId = databaseId;
	}
	public int getDatabaseId() {
		return databaseId;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return (true);
		
		if (!(o instanceof MessageItem))
			return(false);
		
		// Only the GUIDs are compared, so the other fields do not affect equality.
		return messageGuid.equals(((MessageItem)o).getMessageGuid());
	}	

	@Override
	public int hashCode() {
		// A null GUID hashes to 0, and equal GUIDs give equal hashes, matching equals.
		return messageGuid == null ? 0 : messageGuid.hashCode();
	}

	public void setMessageId(int msgId) {
		this.messageId = msgId;
	}
	public int getMessageId() {
		return messageId;
	}

	public void setMessageGuid(String messageGuid) {
		this.messageGuid = messageGuid;
	}
	public String getMessageGuid() {
		return messageGuid;
	}

	public void setMessageType(ETransmissionType messageType) {
		this.messageType = messageType;
	}
	public ETransmissionType getMessageType() {
		return messageType;
	}

	public void setFromUser(String fromUser) {
		this.fromUser = fromUser;
	}
	public String getFromUser() {
		return fromUser;
	}

	public void setToId(String toId) {
		this.toId = toId;
	}
	public String getToId() {
		return toId;
	}

	public void setToUser(boolean toUser) {
		this.toUser = toUser;
	}
	public boolean isToUser() {
		return toUser;
	}
	/**
	 * Returns the same flag as isToUser.
	 */
	public boolean getToUser() {
		return toUser;
	}

	public void setPriority(byte priority) {
		this.priority = priority;
	}
	public byte getPriority() {
		return priority;
	}

	public void setTimestamp(Calendar timestamp) {
		this.timestamp = timestamp;
	}
	public Calendar getTimestamp() {
		return timestamp;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}
	public boolean isRead() {
		return isRead;
	}

	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}
	public String getMessageBody() {
		return messageBody;
	}
	
	/**
	 * Splits ToId on commas and returns true only for a single empty part. String.split drops
	 * trailing empty strings, so "" gives one empty part (true), "," gives none (false) and "5" or
	 * "5,6" give false.
	 */
	public boolean isAlertMessage() {
		boolean bRet = false;
		
		String[] messageType = getToId().split(",");
		if (messageType != null && messageType.length == 1)
			bRet = "".equals(messageType[0]);
			
		return bRet;
	}
	
	/**
	 * True for any ToId other than exactly "0", including "", so a message can count as both an
	 * alert and a chat message.
	 */
	public boolean isChatMessage() {
		return !getToId().equals("0");
	}
}
