// Stand-in for the ArcGIS Runtime 10.x class FeatureEditResult: the outcome of one feature edit; the stand-in makes no edits, so it never produces one.
package com.esri.core.map;

import java.io.Serializable;

public class FeatureEditResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private int objectId = -1;
	private String globalId;
	private boolean success;

	public int getObjectId() {
		return this.objectId;
	}

	public String getGlobalId() {
		return this.globalId;
	}

	public boolean isSuccess() {
		return this.success;
	}
}
