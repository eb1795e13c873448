/*
 * Notifies when a base layer replaces the selection, or a selection otherwise changes.
 */
package com.vellevan.collectlibrary.controls;

import com.vellevan.collectlibrary.MapActivity;

public interface LayerSelectionChangedListener {
    void layerSelectionReplaced(MapActivity.ArcServiceLayer serviceLayer);
    void layerSelectionChanged();
}
