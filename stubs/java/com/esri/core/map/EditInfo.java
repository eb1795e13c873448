// Stand-in for the ArcGIS Runtime 10.x class EditInfo: who edited a feature, when, and how.
package com.esri.core.map;

import java.io.Serializable;

public class EditInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum ACTION_TYPE {
		CREATE, EDIT
	}

	private final String userName;
	private final long date;
	private final ACTION_TYPE actionType;

	public EditInfo(String userName, long date, ACTION_TYPE actionType) {
		this.userName = userName;
		this.date = date;
		this.actionType = actionType;
	}
}
