// Stand-in for the ArcGIS Runtime 10.x class Geodatabase: only the folder for temporary geodatabase files is kept.
package com.esri.core.geodatabase;

public class Geodatabase {
	private static String tempFolder;

	public static void setTempFolder(String folder) {
		tempFolder = folder;
	}
}
