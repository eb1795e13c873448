// Stand-in for the ArcGIS Runtime 10.x class PopupFieldInfo: how a popup shows one field.
package com.esri.core.map.popup;

import java.io.Serializable;

public class PopupFieldInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String fieldName;
	private String label;
	private boolean editable;
	private boolean visible;

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
