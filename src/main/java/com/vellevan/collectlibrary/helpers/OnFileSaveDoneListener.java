/*
 * Callback that reports whether a file save finished; the Boolean may be null.
 */
package com.vellevan.collectlibrary.helpers;

public interface OnFileSaveDoneListener {
	public void onFileSaveDone(Boolean value);
}
