// Stand-in for the ArcGIS Runtime 10.x class PopupInfo: how a layer's popup shows its fields, and at which scales.
package com.esri.core.map.popup;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class PopupInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private LinkedHashMap<String, PopupFieldInfo> fieldInfos;
	private double minScale;
	private double maxScale;

	public PopupInfo() {
	}

	/** A copy of the field infos and scales of source. */
	protected PopupInfo(PopupInfo source) {
		this.fieldInfos = source.fieldInfos;
		this.minScale = source.minScale;
		this.maxScale = source.maxScale;
	}

	public void setFieldInfos(LinkedHashMap<String, PopupFieldInfo> fieldInfos) {
		this.fieldInfos = fieldInfos;
	}

	public void setMinScale(double minScale) {
		this.minScale = minScale;
	}

	public void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}
}
