/*
 * Narrows the generic polling status callback to geoprocessing job resources, visible only inside
 * this package.
 */
package com.esri.core.tasks.tilecache;

import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;

interface ExportTileCacheStatusCallback extends PollingHelper.PollingStatusCallback<GPJobResource> {
  
  /**
   * Redeclares the inherited update method with the concrete job resource type.
   */
  public void statusUpdated(GPJobResource resource);
}
