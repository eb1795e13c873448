// Stand-in for the ArcGIS Runtime 10.x class FeatureSet: graphics with their fields and spatial reference.
package com.esri.core.map;

import java.io.Serializable;
import java.util.List;

import com.esri.core.geometry.SpatialReference;

public class FeatureSet implements Serializable {
	private static final long serialVersionUID = 1L;

	private Graphic[] graphics;
	private List<Field> fields;
	private SpatialReference spatialReference;
	/**
	 * Nothing here sets these three, so their getters give null, null and false, while the library
	 * fills them from a query answer.
	 */
	private String objectIdFieldName;
	private Integer[] objectIds;
	private boolean exceededTransferLimit;

	public Graphic[] getGraphics() {
		return this.graphics;
	}

	public void setGraphics(Graphic[] graphics) {
		this.graphics = graphics;
	}

	public List<Field> getFields() {
		return this.fields;
	}

	public void setFields(List<Field> fields) {
		this.fields = fields;
	}

	public SpatialReference getSpatialReference() {
		return this.spatialReference;
	}

	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	public String getObjectIdFieldName() {
		return this.objectIdFieldName;
	}

	public Integer[] getObjectIds() {
		return this.objectIds;
	}

	public boolean isExceededTransferLimit() {
		return this.exceededTransferLimit;
	}
}
