// Stand-in for the ArcGIS Runtime 10.x class StorageHelper: the map library's cache folder.
package com.esri.android.io;

import java.io.File;

import android.content.Context;

public class StorageHelper {
	/** Nothing needs preparing: the cache folder is made when asked for. */
	public static void initialize() {
	}

	/** The folder "ArcGIS" in the app's cache folder, made if missing; null when it cannot be made. */
	public static File getCacheFolder(Context context) {
		File folder = new File(context.getCacheDir(), "ArcGIS");
		return folder.isDirectory() || folder.mkdirs() ? folder : null;
	}
}
