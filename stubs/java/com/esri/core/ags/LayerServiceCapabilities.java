// Stand-in for the ArcGIS Runtime 10.x class LayerServiceCapabilities: the operations a feature layer's capabilities list allows.
package com.esri.core.ags;

import java.io.Serializable;

public class LayerServiceCapabilities implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String capabilities;

	/** capabilities is the service's comma-separated list, e.g. "Create,Query,Update,Delete,Editing". */
	public LayerServiceCapabilities(String capabilities) {
		this.capabilities = "," + capabilities.replace(" ", "").toLowerCase() + ",";
	}

	public boolean isCreateSupported() {
		return this.capabilities.contains(",create,");
	}

	public boolean isDeleteSupported() {
		return this.capabilities.contains(",delete,");
	}

	public boolean isUpdateSupported() {
		return this.capabilities.contains(",update,");
	}

	public boolean isEditingSupported() {
		return this.capabilities.contains(",editing,");
	}
}
