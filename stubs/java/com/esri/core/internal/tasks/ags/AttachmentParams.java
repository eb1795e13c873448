// Stand-in for the ArcGIS Runtime 10.x class AttachmentParams: the feature, file or attachment ids of an attachment request.
package com.esri.core.internal.tasks.ags;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.esri.core.internal.tasks.TaskParameters;

public class AttachmentParams extends TaskParameters {
	private static final long serialVersionUID = 1L;

	private int objectId = -1;
	private File attachment;
	private String contentType;
	private int[] attachmentIds;

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public void setAttachment(File attachment, String contentType) {
		this.attachment = attachment;
		this.contentType = contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setAttachmentIds(int[] attachmentIds) {
		this.attachmentIds = attachmentIds;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "json");
		if (this.attachmentIds != null) {
			StringBuilder ids = new StringBuilder();
			for (int id : this.attachmentIds) {
				ids.append(ids.length() > 0 ? "," : "").append(id);
			}
			params.put("attachmentIds", ids.toString());
		}
		return params;
	}

	@Override
	public boolean validate() {
		return this.objectId >= 0;
	}
}
