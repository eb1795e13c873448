/*
 * Downloads map files from URLs into local map storage on background tasks, tracking which URLs
 * are in progress and letting one shared flag cancel transfers. downloadMap(url, listener) clears
 * the flag, records the URL and starts a DownloadMapTask. That task names the file after the text
 * following the last slash and streams the response into FileUtils.getMapFile of that name. On
 * completion it drops the URL from the list, then shows a toast or notifies the listener.
 */
package com.vellevan.collectlibrary.helpers;

import android.os.AsyncTask;
import android.util.Log;

import com.vellevan.collectlibrary.CollectApp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class MapHelper {
	private final ArrayList<String> downloadList = new ArrayList<String>(5);
	/**
	 * Shared by every task, so one stopDownload call aborts all running transfers at their next
	 * chunk; each new downloadMap call clears it again.
	 */
	private final AtomicBoolean cancelled = new AtomicBoolean(false);

	public interface OnMapDownloadCompleteListener {
		void mapDownloadComplete();
	}

	/**
	 * The instance is created on the first getInstance call, and class initialization makes that
	 * creation happen only once.
	 */
	private static class Holder {
		static final MapHelper INSTANCE = new MapHelper();
	}

	public static MapHelper getInstance() {
		return Holder.INSTANCE;
	}

	private MapHelper() { } // Hiding constructor

	private static File getMapFile(String filename) {
		return FileUtils.getMapFile(filename);
	}

	public void stopDownload() {
		cancelled.set(true);
	}

	public void downloadMap(String url, MapHelper.OnMapDownloadCompleteListener listener) {
		cancelled.set(false);
		cancelled.set(false);
		downloadList.add(url);
		new DownloadMapTask(listener).execute(url);
	}

	/**
	 * Returns true only when the whole stream was copied; a cancel, a reported content length of
	 * 0, or any exception gives false. A length of -1 (unknown) still proceeds, since only 0 is
	 * rejected.
	 */
	private boolean downloadMap(String url, File outputFile) {
		boolean result = false;
		try  {
			URL mapUrl = new URL(url);
			URLConnection urlConnection = mapUrl.openConnection();
			urlConnection.connect();

			// download the file
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile.getAbsolutePath()));

			int fileSize = urlConnection.getContentLength();
			// CHECK to see if filesize is valid
			if (fileSize != 0) {
				byte data[] = new byte[1024];
				int count;

				// read returns -1 at end of stream, and only the first count bytes of the buffer
				// are valid on each pass.
				while ((count = in.read(data)) != -1) {
					if (cancelled.get()) {
						out.close();
						in.close();
						return result;
					}
					out.write(data, 0, count);
				}

				out.close();
				in.close();
				result = true; 
			} else {
				out.close();
			}    
		} catch (Exception e) {
		}
		return result;
	}

	public static File getLocalMapFile(String url) {
		File file = null;
		if (url != null && !url.isEmpty()) {
			try {
				URL realUrl = new URL(url);
				String fileString = realUrl.getFile();	
				File urlFile = new File(fileString);
				String filename = urlFile.getName();
				file = FileUtils.getMapFile(filename);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	/**
	 * True from downloadMap until that task's onPostExecute removes the URL; a URL started twice
	 * stays listed until both tasks finish, since remove drops one occurrence.
	 */
	public boolean isMapDownloading(String url) {
		return downloadList.contains(url);
	}

	public boolean isAnyFileDownloading() {
		return downloadList.size() > 0;
	}

	private class DownloadMapTask extends AsyncTask<String, Void, Boolean> {
		private String url;
		private String fileName;
		private OnMapDownloadCompleteListener listener;

		public DownloadMapTask(OnMapDownloadCompleteListener listener) {
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {}

		@Override
		protected Boolean doInBackground(String... params) {
			url = params[0];
			fileName = params[0].substring(url.lastIndexOf('/') + 1, url.length());
			return downloadMap(url, MapHelper.getMapFile(fileName));
		}

		@Override
		protected void onProgressUpdate(Void... values) {}

		@Override
		protected void onPostExecute(Boolean result) {
			// The toast appears only for successful downloads without a listener; a listener is
			// called whether or not the download succeeded.
			if(result && listener == null) {
				ToastMaster.showLongToast(CollectApp.getCollectContext(), "Map file " + fileName + " is downloaded");
			}

			downloadList.remove(url);

			if (listener != null) {
				Log.d("MapHelper", "DownloadMapTask.onPostExecute - Map file " + fileName +" is downloaded");
				listener.mapDownloadComplete();
			}
		}
	}
}
