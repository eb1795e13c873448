// Stand-in for the ArcGIS Runtime 10.x class EditFieldsInfo: the names of a layer's editor tracking fields.
package com.esri.core.map;

import java.io.Serializable;

/**
 * Holds four editor tracking field names, set once at construction and returned unchanged.
 */
public class EditFieldsInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String creationDateField;
	private final String creatorField;
	private final String editDateField;
	private final String editorField;

	public EditFieldsInfo(String creationDateField, String creatorField, String editDateField, String editorField) {
		this.creationDateField = creationDateField;
		this.creatorField = creatorField;
		this.editDateField = editDateField;
		this.editorField = editorField;
	}

	public String getCreationDateField() {
		return this.creationDateField;
	}

	public String getCreatorField() {
		return this.creatorField;
	}

	public String getEditDateField() {
		return this.editDateField;
	}

	public String getEditorField() {
		return this.editorField;
	}
}
