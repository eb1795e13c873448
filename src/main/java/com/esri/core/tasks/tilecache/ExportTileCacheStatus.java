package com.esri.core.tasks.tilecache;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This object lets you check on the status of an running tile cache generation job.
 * This correlates to the response from querying the status of a running tile cache generation job.
 * This generates the status from the underlying geoprocessing job resource.
 */
public class ExportTileCacheStatus {

  private static final String SERVICE_URL_FIELD = "serviceUrl";
  private static final String JOB_ID_FIELD = "jobID";

  private String _serviceUrl;
  private String _jobId;
  private GPJobResource _jobResource;

  /**
   * This constructor keeps only the job ID. It has no job resource until one is supplied, so the
   * status reads as SUBMITTED.
   */
  ExportTileCacheStatus(String serviceUrl, String jobId) {
    this._serviceUrl = serviceUrl;
    this._jobId = jobId;
  }

  ExportTileCacheStatus(GPJobResource jobResource, String serviceUrl) {
    this._jobResource = jobResource;
    this._serviceUrl = serviceUrl;
  }

  protected ExportTileCacheStatus() {
    //empty default constructor
  }

  /**
   * The status of the underlying geoprocessing job.
   * @return The status of the underlying geoprocessing job.
   */
  public GPJobResource.JobStatus getStatus() {
    // With no job resource, for example after fromJson, the status reports SUBMITTED rather than
    // null.
    GPJobResource.JobStatus status = GPJobResource.JobStatus.SUBMITTED;

    if (_jobResource != null) {
      status = _jobResource.getJobStatus();
    }

    return status;
  }

  /**
   * The Job ID of the underlying geoprocessing job.
   * @return The Job ID of the underlying geoprocessing job.
   */
  public String getJobID() {
    // The job resource's ID takes precedence over any ID stored at construction or parsed from
    // JSON.
    String id = _jobId;
    if (_jobResource != null) {
      id = _jobResource.getJobID();
    }
    return id;
  }

  /**
   * Retrieves the URL of the tile cache generation service.
   * @return The URL of the tile cache generation service.
   */
  public String getUrl() {
    return _serviceUrl;
  }

  public GPJobResource getJobResource() {
    return _jobResource;
  }

  public static ExportTileCacheStatus fromJson(JsonParser jp) throws Exception {
    if (!JsonUtil.checkObjectStart(jp))
      return null;

    // Only the URL and job ID are restored. The job resource is not serialized, so getStatus
    // reports SUBMITTED on the result.
    ExportTileCacheStatus result = new ExportTileCacheStatus();

    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String currentName = jp.getCurrentName();
      jp.nextToken();

      if (currentName.equals(SERVICE_URL_FIELD)) {
        result._serviceUrl = jp.getText();
      } else if (currentName.equals(JOB_ID_FIELD)) {
        result._jobId = jp.getText();
      } else {
        jp.skipChildren();
      }
    }
    return result;
  }

  public String toJson() throws IOException {
    StringWriter writer = new StringWriter();
    JsonGenerator jsonGen = JsonUtil.createGenerator(writer);

    jsonGen.writeStartObject();

    jsonGen.writeStringField(SERVICE_URL_FIELD, _serviceUrl);
    // getJobID is used so that an ID coming only from the job resource is still persisted.
    jsonGen.writeStringField(JOB_ID_FIELD, getJobID());

    jsonGen.writeEndObject();

    jsonGen.close();

    return writer.toString();
  }
}
