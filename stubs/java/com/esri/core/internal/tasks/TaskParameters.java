// Stand-in for the ArcGIS Runtime 10.x class TaskParameters: the base of task parameters, which become request parameters.
package com.esri.core.internal.tasks;

import java.io.Serializable;
import java.util.Map;

import com.esri.core.geometry.SpatialReference;

public abstract class TaskParameters implements Serializable {
	private static final long serialVersionUID = 1L;

	protected SpatialReference spatialReference;

	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	public abstract Map<String, String> generateRequestParams() throws Exception;

	public abstract boolean validate();
}
