// Stand-in for the ArcGIS Runtime 10.x interface OnStatusChangedListener: told when a map or layer changes status.
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnStatusChangedListener extends Serializable {
	/** Map and layer states, with their codes; any other failure code reads as INITIALIZATION_FAILED. */
	enum STATUS {
		INITIALIZED(0), LAYER_LOADED(1), INITIALIZATION_FAILED(-1000), LAYER_LOADING_FAILED(-1001);

		private final int value;

		STATUS(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}

		public static STATUS fromInt(int value) {
			for (STATUS s : values()) {
				if (s.value == value) {
					return s;
				}
			}
			return INITIALIZATION_FAILED;
		}
	}

	void onStatusChanged(Object source, STATUS status);
}
