// Stand-in for the ArcGIS Runtime 10.x class Query: the parameters of a feature layer query.
package com.esri.core.tasks.ags.query;

import java.io.Serializable;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.TimeExtent;
import com.esri.core.tasks.SpatialRelationship;

public class Query implements Serializable {
	private static final long serialVersionUID = 1L;

	private Geometry geometry;
	private SpatialReference inSpatialReference;
	private SpatialReference outSpatialReference;
	/**
	 * Fixed at INTERSECTS in this stub, which has no setter for it, unlike the ArcGIS class, whose
	 * setSpatialRelationship changes it.
	 */
	private SpatialRelationship spatialRelationship = SpatialRelationship.INTERSECTS;
	private String where;
	/**
	 * This stub has no setters for text, objectIds or returnGeometry, unlike the ArcGIS class, so
	 * they stay null, null and true.
	 */
	private String text;
	private String[] outFields;
	private int[] objectIds;
	private boolean returnGeometry = true;
	private boolean returnIdsOnly;
	private double maxAllowableOffset;
	private TimeExtent timeExtent;

	public Geometry getGeometry() {
		return this.geometry;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public SpatialReference getInSpatialReference() {
		return this.inSpatialReference;
	}

	public void setInSpatialReference(SpatialReference sr) {
		this.inSpatialReference = sr;
	}

	public SpatialReference getOutSpatialReference() {
		return this.outSpatialReference;
	}

	public void setOutSpatialReference(SpatialReference sr) {
		this.outSpatialReference = sr;
	}

	public SpatialRelationship getSpatialRelationship() {
		return this.spatialRelationship;
	}

	public String getWhere() {
		return this.where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public String getText() {
		return this.text;
	}

	public String[] getOutFields() {
		return this.outFields;
	}

	public void setOutFields(String[] outFields) {
		this.outFields = outFields;
	}

	public int[] getObjectIds() {
		return this.objectIds;
	}

	/** The object ids widened to long; null when none are set. */
	public long[] getObjectIdsInLong() {
		if (this.objectIds == null) {
			return null;
		}
		long[] ids = new long[this.objectIds.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = this.objectIds[i];
		}
		return ids;
	}

	public boolean isReturnGeometry() {
		return this.returnGeometry;
	}

	public boolean isReturnIdsOnly() {
		return this.returnIdsOnly;
	}

	public void setReturnIdsOnly(boolean returnIdsOnly) {
		this.returnIdsOnly = returnIdsOnly;
	}

	public double getMaxAllowableOffset() {
		return this.maxAllowableOffset;
	}

	public void setMaxAllowableOffset(double maxAllowableOffset) {
		this.maxAllowableOffset = maxAllowableOffset;
	}

	public TimeExtent getTimeExtent() {
		return this.timeExtent;
	}

	public void setTimeExtent(TimeExtent timeExtent) {
		this.timeExtent = timeExtent;
	}
}
