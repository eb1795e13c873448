/*
 * Turns the unique video file FileUtils picks for a report header GUID into an absolute path, or
 * null when no file is returned.
 */
package com.vellevan.collectlibrary.helpers;

import java.io.File;

public class VideoHelper {

	public static String getNewVideoFilename(String repHdrGUID) {
		String filename = null;
		File video =FileUtils.getUniqueVideoFile(repHdrGUID);
		if(video != null){
			filename = video.getAbsolutePath();
		}
		return filename;
	}
}
