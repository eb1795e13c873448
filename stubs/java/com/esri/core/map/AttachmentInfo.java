// Stand-in for the ArcGIS Runtime 10.x class AttachmentInfo: describes a feature attachment; only named as a result type.
package com.esri.core.map;

import java.io.Serializable;

public class AttachmentInfo implements Serializable {
	private static final long serialVersionUID = 1L;
}
