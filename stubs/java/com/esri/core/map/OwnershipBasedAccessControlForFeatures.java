// Stand-in for the ArcGIS Runtime 10.x class OwnershipBasedAccessControlForFeatures: whether others may change a user's features.
package com.esri.core.map;

import java.io.Serializable;

public class OwnershipBasedAccessControlForFeatures implements Serializable {
	private static final long serialVersionUID = 1L;

	private final boolean allowOthersToUpdate;
	private final boolean allowOthersToDelete;

	public OwnershipBasedAccessControlForFeatures(boolean allowOthersToUpdate, boolean allowOthersToDelete) {
		this.allowOthersToUpdate = allowOthersToUpdate;
		this.allowOthersToDelete = allowOthersToDelete;
	}

	public boolean isAllowOthersToUpdate() {
		return this.allowOthersToUpdate;
	}

	public boolean isAllowOthersToDelete() {
		return this.allowOthersToDelete;
	}
}
