package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.popup.PopupLayer;
import com.esri.core.map.Feature;

/**
 * A layer that is drawn from tiles.
 */
public abstract class TiledLayer extends Layer implements PopupLayer {
	/**
	 * Cap on render pixels per inch when native-resolution rendering is off.
	 */
	static float MAX_RENDER_DPI = 192;
	/** The same cap, under the name the map surface reads. */
	static float maxRenderPixelsPerInch = MAX_RENDER_DPI;
	protected float bufferExpansionFactor = 1;

	/**
	 * Creates a new tiled layer with the source tiles specified by the url
	 * parameter.
	 * 
	 * @param url
	 *            The url of the tile source.
	 * 
	 */
	public TiledLayer(String url, boolean b) {
		super(b);
		this.setUrl(url);
	}

	public TiledLayer(boolean canInit) {
		super(canInit);
	}

	native int nativeComputeLOD(long pTiledLayer, long pEnvelope);

	/**
	 * Gets the brightness offset on all tiles of this layer.
	 * 
	 * @return The brightness offset, or NaN if the layer has no native handle.
	 */
	public float getBrightness() {
		// A nativeHandle of 0 means no native layer. Getters then return NaN, and setters drop the
		// value without storing it.
		return nativeHandle != 0 ? nativeGetBrightness(nativeHandle)
				: Float.NaN;
	}

	/**
	 * Sets the brightness offset on all tiles of this layer.
	 * 
	 * @param offset
	 *            The brightness offset.
	 */
	public void setBrightness(float offset) {
		if (nativeHandle != 0) {
			nativeSetBrightness(nativeHandle, offset);
		}

	}

	native float nativeGetBrightness(long pTiledLayer);

	native void nativeSetBrightness(long pTiledLayer, float brightness);

	@Override
	public boolean isPopupEditable(Feature feature) {
		return false;
	}

	@Override
	public boolean isPopupDeletable(Feature feature) {
		return false;
	}

	@Override
	public boolean isPopupAllowGeometryUpdate(Feature feature) {
		return false;
	}

	/**
	 * Gets the contrast factor of this layer.
	 * 
	 * @return The contrast factor, or NaN if the layer has no native handle.
	 */
	public float getContrast() {
		return nativeHandle != 0 ? nativeGetContrast(nativeHandle) : Float.NaN;
	}

	/**
	 * Sets the contrast factor of this layer.
	 * 
	 * @param factor
	 *            The contrast factor.
	 */
	public void setContrast(float factor) {
		if (nativeHandle != 0) {
			nativeSetContrast(nativeHandle, factor);
		}
	}

	native float nativeGetContrast(long pTiledLayer);

	native void nativeSetContrast(long pTiledLayer, float contrast);

	/**
	 * Gets the gamma factor for all tiles in this layer.
	 * 
	 * @return The gamma factor, or NaN if the layer has no native handle.
	 */
	public float getGamma() {
		return nativeHandle != 0 ? nativeGetGamma(nativeHandle) : Float.NaN;
	}

	/**
	 * Sets the gamma factor for all tiles in this layer.
	 * 
	 * @param factor
	 *            The gamma factor.
	 */
	public void setGamma(float factor) {
		if (nativeHandle != 0) {
			nativeSetGamma(nativeHandle, factor);
		}
	}

	native float nativeGetGamma(long pTiledLayer);

	native void nativeSetGamma(long pTiledLayer, float gamma);

	/**
	 * Flushes all tiles.
	 */
	public void clearTiles() {
		if (nativeHandle != 0) {
			clearTiles(nativeHandle);
		}
	}

	native void clearTiles(long pTiledLayer);

	/**
	 * Returns the level of detail (LOD) of the tiles that are currently being
	 * displayed.
	 * 
	 * @return The level of detail number, or -1 if it cannot be computed.
	 */
	public int getCurrentLevel() {
		// Returns -1 unless both the native handle and m are present.
		if (this.nativeHandle != 0 && null != this.m)
			return nativeComputeLOD(nativeHandle, m.l);
		else
			return -1;
	}

	@Override
	public void setRenderNativeResolution(boolean renderNativeResolution) {
		super.setRenderNativeResolution(renderNativeResolution);

		// A dpi of 0 leaves render resolution untouched. At 320 dpi, native rendering keeps 320
		// and otherwise it caps at 192; 160 stays 160 either way.
		if (this.getDpi() != 0) {
			float initialDPI = getDpi();
			if (renderNativeResolution) {
				setRenderPixelsPerInch(initialDPI);
			} else if (initialDPI >= MAX_RENDER_DPI) {
				setRenderPixelsPerInch(MAX_RENDER_DPI);
			} else {
				setRenderPixelsPerInch(initialDPI);
			}
		}
	}

	/**
	 * Gets the buffer expansion factor of the tiled layer.
	 * 
	 * @return the buffer expansion factor.
	 */
	public float getBufferExpansionFactor() {
		return bufferExpansionFactor;
	}

	/**
	 * Sets the buffer expansion factor of the tiled layer. The min value is 1
	 * and the max is 2; a value above the range is reset to 2, any other
	 * invalid value to 1. The default value is 1.
	 * 
	 * @param factor
	 *            the factor to set.
	 */
	public void setBufferExpansionFactor(float factor) {
		// The negated range test also catches NaN, which fails every comparison and becomes 1. For
		// example, 0.5 becomes 1, 3 becomes 2, and 1.5 is kept.
		if (!(factor >= 1 && factor <= 2)) {
			bufferExpansionFactor = factor > 2 ? 2 : 1;
			Log.w("ArcGIS", "buffer factor is not valid, it is reset as "
					+ bufferExpansionFactor);
		} else
			bufferExpansionFactor = factor;
		this.nativeSetBufferExpansionFactor(this.nativeHandle,
				bufferExpansionFactor);
	}

	native void nativeSetBufferExpansionFactor(long nativeHandle, float factor);

}
