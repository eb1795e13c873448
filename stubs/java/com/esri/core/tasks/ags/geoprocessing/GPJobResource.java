// Stand-in for the ArcGIS Runtime 10.x class GPJobResource: a geoprocessing job's id and status; the stand-in runs no jobs, so it never produces one.
package com.esri.core.tasks.ags.geoprocessing;

import java.io.Serializable;

public class GPJobResource implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum JobStatus {
		SUBMITTED
	}

	private String jobId;
	private JobStatus jobStatus = JobStatus.SUBMITTED;

	public String getJobID() {
		return this.jobId;
	}

	public JobStatus getJobStatus() {
		return this.jobStatus;
	}
}
