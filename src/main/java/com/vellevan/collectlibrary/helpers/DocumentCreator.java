/*
 * Runs one of three background jobs, chosen by the constructor used and the mobile flag: building
 * a report on the server and saving the returned bytes in the cache directory, filling a stored
 * .docx template with values from a ReportItem, or refreshing the lists of available reports and
 * caching the mobile templates. Web calls go through WebServiceHelper, and their XML replies are
 * read with a Simple XML Persister using DateMatcher, with each stream released in a finally
 * block. doInBackground dispatches the job. onPostExecute then opens the result through a content
 * URI, shows errorString as a toast, or tells the refresh listener it is done. Report names are
 * kept in shared preferences as delimiter-joined strings.
 */
package com.vellevan.collectlibrary.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.common.HybridBinarizer;
import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.R;
import com.vellevan.collectlibrary.ReportContentProvider;
import com.vellevan.collectlibrary.mobilereporting.objects.ReportConfigDTO;
import com.vellevan.collectlibrary.mobilereporting.objects.ReportConfigSummary;
import com.vellevan.collectlibrary.requests.EGRTErrorCode;
import com.vellevan.collectlibrary.requests.ExecuteReportRequest;
import com.vellevan.collectlibrary.requests.ExecuteReportResponse;
import com.vellevan.collectlibrary.requests.GRTBaseResponse;
import com.vellevan.collectlibrary.requests.GetDocumentNamesResponse;
import com.vellevan.collectlibrary.requests.GetReportResponse;
import com.vellevan.rdmscollect.utils.DateMatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DocumentCreator extends AsyncTask<Void, Void, Boolean> {
	/**
	 * Used only to name the folder the template is unzipped into: stripFileExt turns it into
	 * "ReportResult".
	 */
	private final static String workingZipName = "ReportResult.docx";
	/**
	 * DocumentType codes from the server summaries. Only these two values survive filtering in
	 * updateReportsLists, and they pick the preference key.
	 */
	public final static int     SERVER_TYPE = 2;
	public final static int     LOCAL_TYPE  = 3;
	private final static String PREF_SERVER_REPORTS_LIST = "serverReportsList";
	private final static String PREF_MOBILE_REPORTS_LIST = "mobileReportsList";
	/**
	 * Joins saved report names and splits them on load, so a name that contains this character
	 * comes back as separate entries.
	 */
	public final static String  LIST_DELIMITER = ";";
	/**
	 * ";" has no special regex meaning, so this splits on the literal character.
	 */
	private final static Pattern LIST_DELIM_PATTERN = Pattern.compile(LIST_DELIMITER);
	
	/**
	 * Set only by the list-refresh constructor. The two ids below are handed back unchanged in
	 * onProgramRefreshDone.
	 */
	private final ProgramHelper.OnProgramRefreshListener programRefresh;
	private final int    previousProgId;
	private final int    programRefreshId;
	/**
	 * True only for the list-refresh constructor. doInBackground checks mobile first, then this
	 * flag.
	 */
	private boolean      fetchDocumentLists = false;
	/**
	 * Set at the failure points of the mobile path and shown as a toast. When it stays empty, a
	 * generic error string is shown instead.
	 */
	private String       errorString = "";
	/**
	 * Built in generateMobileReport and read by getPropertyValue. While it is null, every
	 * placeholder resolves to an empty string.
	 */
	private ReportItem   reportItem;
	/**
	 * Stays null with the list-refresh constructor, so only the fetchDocumentLists branches may
	 * run without an activity.
	 */
	private WeakReference<Activity> weakReference;
	/**
	 * Cache directory captured at construction. It is the parent of the temporary unzip folder.
	 */
	private File         workingDirectory;
	private String       guid;
	private boolean      mobile;
	private String       reportFormat;
	private String       documentBaseName;
	private String       marketUrl;
	/**
	 * Name of the finished file in the cache directory. The server path overwrites it with the
	 * base name plus an extension derived from the MIME type, and onPostExecute builds the content
	 * URI from it.
	 */
	private String       outputName;
	/**
	 * Compiled only by generateMobileReport. While it is null, processTextNode returns text
	 * unchanged.
	 */
	private Pattern      brackets;
	private ProgressDialog dialog;
	
	/**
	 * Report-building constructor: mobile true fills a local template, false asks the server to
	 * run the report. Without an activity, workingDirectory stays null.
	 */
	public DocumentCreator(Activity act, String guid, String documentName, String outputName, String marketURL, 
			boolean mobile, String documentFormat) {
		programRefresh = null;
		programRefreshId = -1;
		previousProgId = -1;
		this.guid = guid;
		this.mobile = mobile;
		this.reportFormat = documentFormat;
		weakReference = new WeakReference<Activity>(act);
		marketUrl = marketURL;
		this.documentBaseName = documentName;
		this.outputName = outputName;
		this.guid = guid;
		if (act != null) {
			workingDirectory = act.getCacheDir();
		}
	}
	
	/**
	 * List-refresh constructor: no activity is kept, so no progress dialog appears and progress
	 * goes only to the listener.
	 */
	public DocumentCreator(ProgramHelper.OnProgramRefreshListener listener, 
			int programRefreshId, 
			int previousProgId) {
		programRefresh = listener;
		this.programRefreshId = programRefreshId;
		this.previousProgId = previousProgId;
		fetchDocumentLists = true;
	}
	
	/**
	 * The dialog is created only while the activity is still alive. In list mode the listener
	 * first receives 1%.
	 */
	@Override
	protected void onPreExecute() {
		if (weakReference != null) {
			Activity act = weakReference.get();
			if (act != null) {
				dialog = new ProgressDialog(act);
				dialog.setMessage(act.getString(R.string.progress_building_report));
				dialog.show();
			}
		}
		if (fetchDocumentLists) {
			showProgress(1);
		}
	}

	/**
	 * Formats the template name into the loading message. It uses the application context, so it
	 * works without an activity.
	 */
	private void showProgress(String templateName, int percent) {
		if (programRefresh != null) {
			Context context = CollectApp.getCollectContext();
			String downloadProgressFormat = context.getString(R.string.progress_loading_template_format);
			String downloadProgressMessage = String.format(downloadProgressFormat, templateName);
			programRefresh.onRefreshUpdate(downloadProgressMessage, percent);
		}
	}
	
	/**
	 * Floats keep the ratio from truncating to zero: template 3 of 8 gives 0.375 and returns 37.
	 * The caller calls this only inside its loop, so totalTemplates is at least 1.
	 */
	private static int calculateProgress(int templateNum, int totalTemplates) {
		float tasksCompleted = templateNum;
		float totalTasks = totalTemplates;
		float ratio = tasksCompleted/totalTasks;
		return (int)(100.0f * ratio);
	}
	
	private void showProgress(int percent) {
		if (programRefresh != null) {
			Context context = CollectApp.getCollectContext();
			String downloadProgressMessage = context.getString(R.string.progress_loading_doc_list);
			programRefresh.onRefreshUpdate(downloadProgressMessage, percent);
		}
	}
	
	/**
	 * Fetches the report configuration by name, requires both template and datasource bytes, asks
	 * the server to extract data for guid, executes the report in reportFormat and writes the
	 * returned bytes to the cache. Every failure returns false without setting errorString, so the
	 * user sees the generic error.
	 */
	private Boolean generateServerReport() {
		Boolean returnValue = true;
        
		// first, do the Get Document by Name webservice
	    ReportConfigDTO configDTO = requestReport(documentBaseName);
 	    // The activity supplies the cache directory. If it was destroyed during the network call,
 	    // nothing is written.
 	    Activity act = weakReference.get();
 	    if (act == null) {
	    	returnValue = Boolean.valueOf(false);
	    	
	    } else { 
 	    	// get info from ReportConfigDTO
		    if (configDTO != null) {
		    	byte[] templateBytes = configDTO.getReportTemplate(); 
		    	byte[] datasourceBytes = configDTO.getReportDatasource();
		    	if (templateBytes != null && datasourceBytes != null) {
				    boolean extractOk = requestExtract(guid);
				    if (extractOk) {
				    	ExecuteReportResponse response = executeReport(configDTO, guid, reportFormat);
				    	byte[] result = null;
				    	if (response != null) {
				    		result = response.GetReport();
				    	}
					    if (result != null) {
					    	String mimeType = response.OutputType;
					        File parentDir = act.getCacheDir();
					        String extension = ReportContentProvider.getExtension(mimeType);
					        // Renaming here keeps onPostExecute's URI and MIME lookup pointing at
					        // the file actually written.
					        outputName = documentBaseName + extension;
					        File outFile = new File(parentDir, outputName);
		
					        try {
						        FileOutputStream outputStream = new FileOutputStream(outFile);
						        outputStream.write(result);
						        outputStream.flush();
						        outputStream.close();		
					        } catch (FileNotFoundException e) {
					        	returnValue = Boolean.valueOf(false);
								e.printStackTrace();
							} catch (IOException e) {
								returnValue = Boolean.valueOf(false);
								e.printStackTrace();
							}				        
					    } else {
					    	returnValue = Boolean.valueOf(false);
					    }
				    } else {
				    	returnValue = Boolean.valueOf(false);
				    }
		    	} else {
		    		returnValue = Boolean.valueOf(false);
		    	}
		    } else {
		    	returnValue = Boolean.valueOf(false);
		    }
	    }
	    return returnValue;	
	}
	
	/**
	 * Unzips the template named documentBaseName into cache/temp/ReportResult, swaps QR
	 * placeholder images, substitutes {key} text in every XML file under word/, then zips the
	 * folder into outputName. Failures set errorString and return false.
	 */
	private Boolean generateMobileReport() {
		Boolean returnValue;
		reportItem = ReportItem.createReport(guid);
	    if (reportItem == null) {
	    	errorString = "Could not get Report item ";
	    	returnValue = Boolean.valueOf(false);
	    } else {	    	
	        try {
				// The non-greedy group makes "{a} and {b}" match twice instead of once across both
				// braces.
				brackets = Pattern.compile("\\{(.*?)\\}");					
			} catch (Exception e) {
				errorString = "Regex error.";
				return Boolean.valueOf(false);
			}
	        File templateFile = FileUtils.getTemplate(documentBaseName);
	        if (templateFile == null) {
	        	// template does not exist
	        	errorString = "No template for " + outputName;
	        	returnValue = Boolean.valueOf(false);
	        } else {	        	
		        File tempDir = new File(workingDirectory, "temp");
		        // Access is checked only when the folder had to be created. An existing folder is
		        // reused as is.
		        if (!tempDir.exists()) {
		        	tempDir = FileUtils.makeDirectories(tempDir);
		        	if (!tempDir.canRead() || !tempDir.canWrite()) {
		        		errorString = "Could not create working directory";
		        		return Boolean.valueOf(false);
		        	}
		        }
		        String docxName = workingZipName;
		        File zipDir = new File(tempDir, stripFileExt(docxName));
		        try {
				    FileUtils.unzip(templateFile, zipDir);
				    // A .docx is a zip archive whose main XML parts sit in word/ and whose
				    // embedded pictures sit in word/media.
				    FilenameFilter ff = new ExtensionFilter("xml");
				    File   XMLdir   = new File(zipDir, "word");
				    // The list is taken before any temporary files exist, so the "_" copies
				    // written below are never processed. It is null when word/ is missing, and
				    // then text substitution is skipped.
				    String[] XMLfiles = XMLdir.list(ff);
				    File imageDir = new File(XMLdir, "media");
				    processImages(imageDir);
				    
				    if (XMLfiles != null) {
						for (String xmlFilename : XMLfiles) {
							File file = new File(XMLdir, xmlFilename);
							File tempFile = new File(XMLdir, '_' + xmlFilename);
							// Stops at the first file that fails, and errorString has already been
							// set by replacePlaceholders.
							if (!replacePlaceholders(file, tempFile)) {
								return Boolean.valueOf(false);
							}
						}    	
				    }
	    
				    String docxSubName = outputName;
				    Activity act = weakReference.get();
				    // Prefers the live activity's cache directory and falls back to the one
				    // captured at construction.
				    File realCacheDir = workingDirectory;
				    if (act != null) {
				        realCacheDir = act.getCacheDir();
				    }
				    File subFile = new File(realCacheDir, docxSubName);
				    FileUtils.zipDirectory(zipDir, subFile);
				    // Emptying temp lets the next run unzip into a fresh folder.
				    FileUtils.cleanDirectory(tempDir);
		        } catch (IOException e) {
		        	// failed to unzip document template
		        	e.printStackTrace();
		        	errorString = "IOException occurred.";
		        	return Boolean.valueOf(false);
		        }
		        returnValue = Boolean.valueOf(true);
	        }
	    }
	    return returnValue;
	}
	
	/**
	 * Clears the local templates, fetches all report summaries, keeps the active and undeleted
	 * ones of type 2 (server) or 3 (mobile), downloads each mobile template and stores both name
	 * lists. It returns false only when the list request produced no response or stream, and in
	 * that case the stored lists are left alone.
	 */
	private boolean updateReportsLists() {
		FileUtils.clearTemplatesDirectory();
		int progressAmount = 5;
		List<ReportConfigSummary> documentNames = requestReportsList();
		boolean returnValue = true;
		if (documentNames == null) {
			returnValue = false;
		} else {
			showProgress(progressAmount);
			List<String> serverReports = new ArrayList<>(documentNames.size());
			List<String> mobileReports = new ArrayList<>(documentNames.size());
			for (ReportConfigSummary summary : documentNames) {
				boolean matchesType = (summary.DocumentType >= SERVER_TYPE) && (summary.DocumentType <= LOCAL_TYPE);
				if (summary.IsActive && !summary.IsDeleted && matchesType) {
					if (summary.DocumentType == SERVER_TYPE) {
						// The summary's toString() text is both the stored server name and, for
						// mobile reports, the name sent to requestReport.
						String nickName = summary.toString();
						serverReports.add(nickName);
					} else {
						String nickName = summary.toString();
						mobileReports.add(nickName);
					}
				}
			}
			int numLocalReports  = mobileReports.size();
			int counter = 0;
			List<String> localReports  = new ArrayList<>(numLocalReports);
			for (String mobileReport: mobileReports) {
	        	// Example: "Invoice_mobile" becomes "Invoice", which is used as the template file
	        	// name and in the progress message.
	        	String templateBaseName = stripMobileSuffix(mobileReport);
	        	// Progress is computed before counting the current template: with 4 templates it
	        	// reports 0, 25, 50 and 75, and the first 0 is raised to the 5% already shown.
	        	progressAmount = calculateProgress(counter, numLocalReports);
	        	counter++;
	        	if (progressAmount < 5) {
	        		progressAmount = 5;
	        	}
	        	showProgress(templateBaseName, progressAmount);
				ReportConfigDTO dto = requestReport(mobileReport);
				if (dto != null) {
					byte[] templateBytes = dto.getReportTemplate();
					// Only reports whose template bytes arrived are added to the stored mobile
					// list.
					if (templateBytes != null) {
						saveMobileTemplate(templateBytes, templateBaseName);
						localReports.add(templateBaseName);
					}
				}
			}
			// Clearing first matters because saveReportsList writes nothing for an empty list,
			// which would otherwise leave stale names behind.
			clearReportsLists();
			saveReportsList(serverReports, SERVER_TYPE);
			saveReportsList(localReports,  LOCAL_TYPE );
		}
		return returnValue;
	}
	
	private static void clearReportsLists() {
		Context ctx = CollectApp.getCollectContext();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = p.edit();
		String key = getReportListKey(SERVER_TYPE);
		editor.remove(key);
		key = getReportListKey(LOCAL_TYPE);
		editor.remove(key);
		editor.commit();
	}
	
	/**
	 * Joins the names with the delimiter, for example ["A","B"] becomes "A;B". A null or empty
	 * list writes nothing.
	 */
	private static void saveReportsList(List<String> reportList, int reportType) {
		if (reportList != null && !reportList.isEmpty()) {
			Context ctx = CollectApp.getCollectContext();
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
			String key = getReportListKey(reportType);
			StringBuilder buf = new StringBuilder();
			boolean firstTime = true;
			for (String reportName : reportList) {
				if (!firstTime) {
					buf.append(LIST_DELIMITER);
				} else {
					firstTime = false;
				}
				buf.append(reportName);
			}
			SharedPreferences.Editor editor = p.edit();
			editor.putString(key, buf.toString());
			editor.commit();
		}
	}
	
	/**
	 * Any type other than SERVER_TYPE maps to the mobile key.
	 */
	private static String getReportListKey(int reportType) {
		return (reportType == SERVER_TYPE)? PREF_SERVER_REPORTS_LIST : PREF_MOBILE_REPORTS_LIST;
	}
	
	/**
	 * Returns null when nothing is saved. Otherwise it splits, for example "A;B" into ["A","B"],
	 * with trailing empty strings dropped by Pattern.split.
	 */
	private static String[] loadReportsList(int reportType) {
		String[] returnArray = null;
		Context ctx = CollectApp.getCollectContext();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
		String key = getReportListKey(reportType);
		String reportList = p.getString(key, null);
		if (reportList != null) {
			returnArray = LIST_DELIM_PATTERN.split(reportList);
		}
		return returnArray;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
	    // mobile is tested first. The list-refresh constructor leaves it false, so that
	    // constructor always reaches updateReportsLists.
	    Boolean returnValue = mobile? generateMobileReport() : 
	    	(!fetchDocumentLists) ? 
	    			generateServerReport() : 
	    				Boolean.valueOf(updateReportsLists());
	    return returnValue;
	}
	
	/**
	 * Strips the suffix only at the end of the name: "x_mobile_y" stays unchanged.
	 */
	private static String stripMobileSuffix(String docName) {
		String resultString = docName;
		if (docName.endsWith("_mobile")) {
			int lastIndex = docName.lastIndexOf("_mobile");
			resultString = docName.substring(0, lastIndex);
		}
		return resultString;
	}
	
	/**
	 * Returns null when there was no response or no stream. When the server reports an error, the
	 * parse fails or no reports come back, it returns an empty list instead, which
	 * updateReportsLists treats as success and uses to clear both stored lists.
	 */
	public static List<ReportConfigSummary> requestReportsList() {
	    List<ReportConfigSummary> retVal = new ArrayList<>(1);
		ResourceHelper.HttpResponseStream getData = WebServiceHelper.getDocumentsList();
	    if (getData != null) {
	    	InputStream stream = getData.httpStream;
	    	if (stream != null) {
	    		Matcher matcher = new DateMatcher();
		        Serializer serializer = new Persister(matcher);
		        try {
					// The false argument turns off strict mode, so XML elements that are not
					// mapped on the response class are tolerated.
					GetDocumentNamesResponse resp = serializer.read(GetDocumentNamesResponse.class, getData.httpStream, false);
					if (resp != null && resp.ErrorCode == EGRTErrorCode.NoError) {
						if (resp.Reports != null && !resp.Reports.isEmpty()) {
							retVal = resp.Reports;
						}
					}
		    	} catch (Exception e) {
					e.printStackTrace();
		    	} finally {
		    		WebServiceHelper.releaseStream(stream);
		    	}
	    	} else {
	    		retVal = null;
	    		Log.d("RPT_DEBUG", "DocumentCreator.requestReportsList - stream null.");
	    	}
	    } else {
	    	retVal = null;
	    	Log.d("RPT_DEBUG", "DocumentCreator.requestReportsList - getData null.");
	    }
	    return retVal;
	}
	
	/**
	 * Returns the report configuration only when the reply's ErrorCode is NoError, and null on any
	 * other outcome. The finally block releases the stream even on the early returns.
	 */
	public static ReportConfigDTO requestReport(String reportName) {
	    ResourceHelper.HttpResponseStream getData = WebServiceHelper.getDocumentByName(reportName);
	    if (getData != null) {
	    	InputStream stream = getData.httpStream;
	    	if (stream != null) {
	    		Matcher matcher = new DateMatcher();
		        Serializer serializer = new Persister(matcher);
		        try {
					GetReportResponse resp = serializer.read(GetReportResponse.class, getData.httpStream, false);
					if (resp != null && resp.ErrorCode == EGRTErrorCode.NoError) {
						return resp.Report;
					} else {
						return null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				} finally {
					WebServiceHelper.releaseStream(stream);
				}
	    	} else {
	    		Log.d("RPT_DEBUG", "DocumentCreator.requestReport - stream null.");
	    		return null;
	    	}
	    } else {
	    	Log.d("RPT_DEBUG", "DocumentCreator.requestReport - stream null");
	    	return null;
	    }
	}
	
	/**
	 * Writes the bytes as baseName.docx in the templates directory, replacing any file of that
	 * name. When the directory is unavailable, nothing is written. Write errors are only printed.
	 */
	private static void saveMobileTemplate(byte[] bytes, String baseName) {
		String filename = baseName + ".docx";
		File templateDir = FileUtils.getTemplatesDirectory();
		if (templateDir != null) {
			File file = new File(templateDir, filename);
		    try {
			    FileOutputStream outputStream = new FileOutputStream(file);
			    outputStream.write(bytes);
			    outputStream.flush();
			    outputStream.close();			        
		    } catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * Overwrites targetFile in place, so the document's references to that image name stay valid.
	 * A null source writes a 4×4 white JPEG, where -1 sets every ARGB bit, meaning opaque white.
	 */
	private static void  replaceImage(File sourceFile, File targetFile) {
		if (sourceFile == null) {
			// create a small white image and write it to the target
			int height = 4;
			int width  = 4;
			int white = -1;
			int[] pixels = new int[height * width];
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = white;
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(targetFile));
			} catch (FileNotFoundException e) {
				e.printStackTrace();

				Log.d("RPT_DEBUG", "DocumentCreator.replaceImage with transparent - failed.");
			}
		} else {
			boolean success = FileUtils.copyFile(sourceFile, targetFile);
			if (!success) {
				Log.d("RPT_DEBUG", "DocumentCreator.replaceImage - failed.");
			}
		}
	}
	
	/**
	 * Treats each 150×150 image in word/media as a QR placeholder. Its decoded text is a property
	 * key whose value names a stored image that replaces the placeholder, or a white square is
	 * used when there is no value or file. Images of other sizes, and images whose code cannot be
	 * read or is not a QR code, are left untouched.
	 */
	private void processImages(File imageDirectory) {
		// First validate imageDirectory and get an array of files in it
		File[] imageFiles;
		if (imageDirectory != null && (imageFiles = imageDirectory.listFiles()) != null) {
			for (final File imageFile : imageFiles) {
				String path = imageFile.getAbsolutePath();
				// get info about image
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Reading bounds only gives the size without allocating pixels. Files that are not
				// images report -1 and fall through.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				int width  = options.outWidth;
				int height = options.outHeight;	
				// if image is correct size for qc code
				if (width == 150 && height == 150) {
					// read image into memory
					options.inJustDecodeBounds = false;
					Bitmap bitmap = BitmapFactory.decodeFile(path, options);
					int[] pixels = new int[height*width];
					bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
					// necessary, because the system can't handle too many bitmaps
					bitmap.recycle();
					// attempt to read the qc code
					String qCode = readQCCode(width, height, pixels); 
					if (qCode == null || qCode.isEmpty()) {
						Log.d("RPT_DEBUG", "DocumentCreator.processImages - qCode null or empty");
					} else {
						// attempt to get the filename for the corresponding image from the reportItem
						String propertyKey   = getPropertyValue(qCode);
						if (propertyKey !=null && !propertyKey.isEmpty()) {
							String imageFilename = FileUtils.getImageFilename(propertyKey);
							if (imageFilename != null) {
								File replacementFile = new File(imageFilename);
								replaceImage(replacementFile, imageFile);
							} else {
								replaceImage(null, imageFile);
							}
						} else {
							replaceImage(null, imageFile);
						}
					}
				}
			}
		}
	}
	
	/**
	 * MultiFormatReader tries the supported barcode formats on the binarized pixels. This returns
	 * the text for a QR code, "" for another barcode format, and null when decoding fails.
	 */
	private static String readQCCode(int width, int height, int[] pixels) {
		String qrfile = null;
		LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		Reader reader = new MultiFormatReader();            
		try {
		    com.google.zxing.Result result = reader.decode(bitmap);
		    qrfile = result.getText();
		    BarcodeFormat bf = result.getBarcodeFormat();

		    if (bf.compareTo(BarcodeFormat.QR_CODE) != 0) {
		        qrfile = "";
		    }
		} catch (NotFoundException e) {
			qrfile = null;
		    e.printStackTrace();
		} catch (ChecksumException e) {
			qrfile = null;
		    e.printStackTrace();
		} catch (FormatException e) {
			qrfile = null;
		    e.printStackTrace();
		}
		return qrfile;
	}
	
	/**
	 * Replaces each {key} in one w:t text with its value: "Name: {name}!" with name resolving to
	 * "Ann" gives "Name: Ann!". getPropertyValue never returns null, so keys without a value are
	 * removed. Braces split across two text nodes are not matched.
	 */
	private String processTextNode(String line) {		
		if (brackets != null) {
			java.util.regex.Matcher matcher = brackets.matcher(line);
			StringBuilder result = new StringBuilder(line.length());
			int index = 0;
			boolean found = false;
			while (matcher.find()) {
				found = true;
				int start = matcher.start();
				int end   = matcher.end();
				String template = line.substring(start, end);
				String templateVal = getPropertyValue(template);
				if (templateVal != null) {
					result.append(line.substring(index, start));
					result.append(templateVal);
				}
				index = end;
			}
			if (found) {
				result.append(line.substring(index));
				line = result.toString();
			}
		}
		return line;
	}
	
	/**
	 * The dot is prepended, so "xml" accepts "document.xml" but not "docxml".
	 */
	static class ExtensionFilter implements FilenameFilter {
		String ext;
		public ExtensionFilter(String ext) {
			this.ext = "." + ext;
		}
		
		@Override
		public boolean accept(File dir, String name) {
			return name.endsWith(ext);
		}
	}

	/**
	 * Parses one XML part, rewrites the text of every w:t element, writes the result to tempFile,
	 * then deletes the original and renames the temporary file into its place. Each failure sets
	 * errorString and returns false.
	 */
	private boolean replacePlaceholders(File file, File tempFile) {
		boolean success;
		try  {
		    DocumentBuilderFactory DOMfactory = DocumentBuilderFactory.newInstance(); 
		    DocumentBuilder db = DOMfactory.newDocumentBuilder();
		    // do not resolve external entities
		    db.setEntityResolver(new EntityResolver() {
		    	@Override
		    	public InputSource resolveEntity(String publicId, String systemId) {
		    		return new InputSource(new StringReader(""));
		    	}
		    });
		    InputStream in = new FileInputStream(file);
		    Document doc = db.parse(in);
		    if (doc != null) {
		    	// DocumentBuilderFactory is not namespace-aware by default, so elements are
		    	// matched by their prefixed name "w:t".
		    	NodeList list = doc.getElementsByTagName("w:t");
		    	int len = list.getLength();
		    	for (int i = 0; i < len; i++) {
		    		Node n = list.item(i);
		       		String value = n.getTextContent();
		    		String newValue = processTextNode(value);
		    		n.setTextContent(newValue);
		    	}
			     //output the XML
			     //set up a transformer to write to the tempFile
			     TransformerFactory transformerFactory = TransformerFactory.newInstance();
			     // A transformer with no stylesheet serializes the modified DOM unchanged.
			     Transformer transformer = transformerFactory.newTransformer();
			     DOMSource source = new DOMSource(doc);
			     StreamResult result = new StreamResult(tempFile);
			     //write the DOM object to the file
			     transformer.transform(source, result);
		    }
		    file.delete();
		    boolean renamed = tempFile.renameTo(file);
		    if (!renamed) {
		    	// Could not rename file
		    	errorString = "Could not rename file: " + file.getName();
		    	success = false;
		    } else {
		    	// All is well
		    	success = true;
		    }
		} catch (IOException e) {
			// Failed to read file
			e.printStackTrace();
			errorString = "IOException when replacing text.";
			success = false;
		} catch (ParserConfigurationException e) {
			// Failed to process Document
			e.printStackTrace();
			errorString = "Parser Configuration error.";
	    	success = false;
		} catch (SAXException e) {
			// Failed to parse document
			e.printStackTrace();
			errorString = "Sax Error";
	    	success = false;
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
			errorString = "Transformer Configuration error.";
	    	success = false;
		} catch (TransformerException e) {
			// Failed to put out a new document
			e.printStackTrace();
			errorString = "Transformer Exception";
	    	success = false;
		}
		return success;
	}
	
	/**
	 * Strips one pair of surrounding braces, so "{name}" and the QR text "name" look up the same
	 * key. A missing report item or value yields "".
	 */
	private String getPropertyValue(String key) {
		String value;
		if (reportItem == null) {
			Log.d("RPT_DEBUG", "DocumentCreator.getPropertyValue - reportItem is null");
			value = "";
		} else {
			String strippedKey = key;
			if (key.startsWith("{") && key.endsWith("}")) {
				strippedKey = key.substring(1, key.lastIndexOf('}'));
			}
			value = reportItem.evaluateDocumentData(strippedKey);
			if (value == null) {
				value = "";
			}
		}
		return value;
	}
	
	/**
	 * In list mode the listener gets 100% and then the done callback with the literal true.
	 * Otherwise, if the activity is alive, success opens outputName through the app's content
	 * provider and failure shows a toast.
	 */
	@Override
	protected void onPostExecute(Boolean success) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (fetchDocumentLists) { 
			showProgress(100);
			if (programRefresh != null) {
				programRefresh.onProgramRefreshDone(programRefreshId, previousProgId, true, "");
			}
		} else {
			Activity act = weakReference.get();
			if (act != null) {
				if (success) {
					Uri uri = Uri.parse("content://com.vellevan.collectlibrary/" + outputName);
					String mime = ReportContentProvider.getMimeType(outputName);
					viewDocument(uri, mime, marketUrl);
				} else {
					if (!errorString.isEmpty()) {
						ToastMaster.showLongCenteredToast(act, errorString);
					} else {
						ToastMaster.showLongCenteredToast(act, act.getString(R.string.error_unknown));
					}
				}
			}
		}
	}
	
	/**
	 * Sends an ACTION_VIEW intent, adding the MIME type when one is known. startActivity throws
	 * ActivityNotFoundException when no installed app handles it.
	 */
	public void viewDocument(Uri file, String mimeType, String marketUrl) {
		Activity act = weakReference.get();
		if (act != null) {
			act.getResources();
		    Intent intent = new Intent(Intent.ACTION_VIEW);
	        if (mimeType != null) {
	        	intent.setDataAndType(file, mimeType);
	        } else {
	        	intent.setData(file);
	        }
		    act.startActivity(intent);
		}
	}
	
	/**
	 * Names stored by the last refresh, or null if none were saved.
	 */
	public static String[] getServerReportsList() {
		return loadReportsList(SERVER_TYPE);
	}
	
	public static String[] getMobileReportsList() {
		return loadReportsList(LOCAL_TYPE);
	}
	
	/**
	 * The name must contain a dot. Example: "ReportResult.docx" becomes "ReportResult".
	 */
	public static String stripFileExt(String f) {
		return f.substring(0, f.lastIndexOf("."));
	}
		
	/** 
	 * Converts special characters into HTML entities
	 * @param s string to escape
	 * @return escaped string
	 */
	private static String escapeHTML(String s) {
        if (s != null) {
            // "&" is escaped first so that the entities added by the later replacements are not
            // escaped again.
            s = s.replaceAll("&", "&amp;");
            s = s.replaceAll("<", "&lt;");
            s = s.replaceAll(">", "&gt;");
            s = s.replaceAll("\"", "&quot;");
            s = s.replaceAll("'", "'");
            s = s.replaceAll("/", "/");
            s = s.replaceAll("'", "'");
        }
        return s;
    }	

	/**
	 * Asks the server to prepare print-form data for guid. It returns true only when the reply
	 * parses and reports NoError.
	 */
	private static boolean requestExtract(String guid) {
		boolean retVal = false;
	    ResourceHelper.HttpResponseStream getData = WebServiceHelper.getPrintFormData(guid, "false");
	    if (getData != null) {
	    	InputStream stream = getData.httpStream;
	    	if (stream != null) {
			    Matcher matcher = new DateMatcher();
			    Serializer serializer = new Persister(matcher);
			    try {
					GRTBaseResponse resp = serializer.read(GRTBaseResponse.class, getData.httpStream, false);
					if (resp != null && (resp.ErrorCode == EGRTErrorCode.NoError)) {
						retVal = true;
					}
			    } catch (Exception e) {
			      	e.printStackTrace();
				} finally {
					WebServiceHelper.releaseStream(stream);
				}
	    	} else {
	    		Log.d("RPT_DEBUG", "DocumentCreator.requestExtract - stream null.");
	    	}
	    } else {
	    	Log.d("RPT_DEBUG", "DocumentCreator.requestExtract - getData null.");
	    }
	    return retVal;
	}
	
	/**
	 * Builds the request from the configuration, format and guid and posts it with the current
	 * user's credentials. It returns the response only on NoError, logs the fault message on a
	 * server error and returns null on every other failure.
	 */
	private static ExecuteReportResponse executeReport(ReportConfigDTO dto, String guid, String reportFormat) {
		ExecuteReportResponse retVal = null;;
		// set user and pass that we will pass to executeReport
        String userName = UserHelper.getCurrentUsername();
        String pass = UserHelper.getCurrentPassword();
        ExecuteReportRequest executeRequest = new ExecuteReportRequest(dto, reportFormat, guid);
        ResourceHelper.HttpResponseStream postData = WebServiceHelper.executeReport(executeRequest, userName, pass, true);
        if (postData != null) {
	    	InputStream stream = postData.httpStream;
	    	if (stream != null) {
		        Matcher matcher = new DateMatcher();
		        Serializer serializer = new Persister(matcher);
		        try {
					ExecuteReportResponse resp = serializer.read(ExecuteReportResponse.class, postData.httpStream, false);
					if (resp != null) {
						if (resp.ErrorCode == EGRTErrorCode.NoError) {
							retVal = resp;
						} else {
							String faultMessage = resp.FaultMessage;
							if (faultMessage != null) {
								Log.d("RPT_DEBUG", "DocumentCreator.executeReport - faultMessage: " + faultMessage);
							}
						}
					}
			    } catch (Exception e) {
			      	e.printStackTrace();
				} finally {
					WebServiceHelper.releaseStream(stream);
				}
	    	} else {
	    		Log.d("RPT_DEBUG", "DocumentCreator.executeReport - stream null.");
	    	}
		} else {
	    	Log.d("RPT_DEBUG", "DocumentCreator.executeReport - getData null.");
	    }
	    return retVal;
	}
}
