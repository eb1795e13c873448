/*
 * Plain mutable holder for one alert, made of an id, a GUID, a timestamp and a body.
 */
package com.vellevan.rdmscollect.objects;

import java.util.Calendar;

public class AlertItem {
	private int alertId;
	private String alertGuid;
	private Calendar timestamp;
	private String alertBody;
	
	/**
	 * Starts with id -1 and an empty GUID and body; the timestamp stays null until it is set.
	 */
	public AlertItem() {
		setAlertId(-1);
		setAlertGuid("");
		setAlertBody("");
	}	

	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return (true);
		
		if (!(o instanceof AlertItem))
			return(false);
		
		// Equality rests only on the GUID strings, so two alerts with different ids, timestamps or
		// bodies are equal when their GUIDs match.
		return alertGuid.equals(((AlertItem)o).getAlertGuid()); 
	}		
	
	public void setAlertId(int msgId) {
		this.alertId = msgId;
	}
	public int getAlertId() {
		return alertId;
	}

	public void setAlertGuid(String messageGuid) {
		this.alertGuid = messageGuid;
	}
	public String getAlertGuid() {
		return alertGuid;
	}


	public void setTimestamp(Calendar timestamp) {
		this.timestamp = timestamp;
	}
	public Calendar getTimestamp() {
		return timestamp;
	}


	public void setAlertBody(String alertBody) {
		this.alertBody = alertBody;
	}
	public String getAlertBody() {
		return alertBody;
	}	
}
