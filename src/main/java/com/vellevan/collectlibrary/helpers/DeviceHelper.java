/*
 * Manages this device's identity, its registration with the web service, and a per-user cache of
 * the other devices the server knows about. The device id and name persist in the default
 * SharedPreferences through static methods. Inner AsyncTask classes send them to the server
 * through WebServiceHelper and parse the XML replies with Simple XML. Each task records failure
 * text in a static error string and reports back through a listener held on the DeviceHelper
 * instance; a task reads its listener only when it finishes. syncDevices writes one private file
 * per remote device, and loadDevices reads those files back into two lookup maps.
 */
package com.vellevan.collectlibrary.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.R;
import com.vellevan.collectlibrary.requests.DeviceRegistrationInfoResponse;
import com.vellevan.collectlibrary.requests.DeviceRegistrationRequest;
import com.vellevan.collectlibrary.requests.DeviceRegistrationResponse;
import com.vellevan.collectlibrary.requests.EGRTErrorCode;
import com.vellevan.collectlibrary.requests.FilterTableRequest;
import com.vellevan.collectlibrary.requests.FilterTableResponse;
import com.vellevan.collectlibrary.requests.GetAvailableDataSources;
import com.vellevan.rdmscollect.objects.DeviceMobileDTO;
import com.vellevan.rdmscollect.utils.DateMatcher;
import com.vellevan.rdmscollect.utils.SimpleXMLStringConverter;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.Registry;
import org.simpleframework.xml.convert.RegistryStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;
import org.simpleframework.xml.transform.Matcher;

public class DeviceHelper {
	
	/**
	 * Request codes passed to getErrorDialog or startResolutionForResult in mapsAvailable; each
	 * case uses its own value so the calling activity can tell which resolution returned to it.
	 */
	public static int GOOGLE_PLAY_SERVICE_MISSING_CODE = 208;
	public static int GOOGLE_PLAY_SERVICE_UPDATE_CODE = 209;
	public static int GOOGLE_PLAY_SERVICE_DISABLED_CODE = 210;
	public static int GOOGLE_PLAY_SERVICE_SIGN_IN_CODE = 211;
	public static int GOOGLE_PLAY_SERVICE_INVALID_ACCT_CODE = 212;
	public static int GOOGLE_PLAY_SERVICE_RESOLUTION_CODE = 213;
	
	/**
	 * Both maps point at the same DeviceItem objects, one keyed by device name and one by device
	 * guid. They start null, so prepareDeviceList (called by loadDevices) must run before
	 * containsDevice, addDevice, updateDevice or getDevices.
	 */
	private static Map<String, DeviceItem> _devicesByName;
	private static Map<String, DeviceItem> _devicesByGuid;
	/**
	 * Last failure text of each task kind. A task sets its string to "" when it starts and fills
	 * it on failure. The strings are static and shared by every helper instance, so the most
	 * recently finished task of a kind decides what the getters return.
	 */
	private static String deviceInfoError = "";
	private static String registerError = "";
	private static String dataSourceError = "";
	/**
	 * Set by setDeviceID, or by RegisterPDATaskNew to the device guid when still empty;
	 * RDMSVersion is filled from the package versionName during registration if still empty.
	 */
	public static String DeviceID = "";
	public static String RDMSVersion = "";
	/**
	 * Completion callbacks, one per task kind; each is null until its setter is called.
	 */
	private OnRegisterDoneListener regDone = null;
	private OnMessagesDoneListener mesDone;
	private OnUsersDoneListener usersDone;
	private OnDeviceInfoDoneListener deviceInfoDone;
	private OnDataSourceDoneListener dataSourceDone = null;
	private onDataSourceDoneListenerNew dataSourceDoneListenerNew = null;
    /**
     * Kept so cancelUsersTask can reach the task started by the latest getUsersNew call.
     */
    private GetUsersTaskNew getUsersTask;
	
	public static String getLastRegError() {
		return registerError;
	}
	
	public static String getLastDataSourceError() {
		return dataSourceError;
	}
	
	public static String getLastDeviceInfoError() {
		return deviceInfoError;
	}

	/**
	 * Returns the persisted "DeviceId" value. On the first call it derives a UUID and stores it,
	 * so later calls return the same string. The result is null only when the preferences or the
	 * editor are unavailable. nameUUIDFromBytes builds a name-based (MD5, version 3) UUID, so the
	 * same source string always yields the same id even if the preferences are cleared.
	 */
	public static String getDeviceId() {
		SharedPreferences settings = null;
		String deviceId = null;
		Context ctx = CollectApp.getCollectContext();
		
        settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (settings != null) {
        	if (settings.contains("DeviceId")) {
				deviceId = settings.getString("DeviceId", "UNKNOWN");
        	}
        	else {
                SharedPreferences.Editor prefEditor = settings.edit();
                if (prefEditor != null) {
                	String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
                	UUID uuid = null;
                	try {
                		// for this ANDROID_ID value fall back to the telephony id, then the MAC address
                		if (!"9774d56d682e549c".equals(androidId)) {
                			// A null androidId makes getBytes throw here; the catch below then
                			// falls back to a random UUID.
                			uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                		}
                		else {
                			TelephonyManager telephonyMgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
                			// TelephonyManager.getDeviceId needs the phone-state permission; a
                			// SecurityException lands in the catch below and gives a random UUID.
                			String deviceIdStr = telephonyMgr.getDeviceId();
                			if (deviceIdStr != null) {
                				uuid = UUID.nameUUIDFromBytes(deviceIdStr.getBytes("utf8"));
                			}
                			else {
                				WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
                				String macAddress = wm.getConnectionInfo().getMacAddress();
                				if (macAddress != null) {
                    				uuid = UUID.nameUUIDFromBytes(macAddress.getBytes("utf8"));
                				}
                				else {
                					uuid = UUID.randomUUID();
                				}
                			}
                		}
                	}
                	catch (Exception ex) {
                		// Any failure in the lookup chain (null values, missing permission,
                		// encoding) still produces an id, and it is persisted just like a derived
                		// one.
                		uuid = UUID.randomUUID();
                	}
                	prefEditor.putString("DeviceId", uuid.toString());
                	// commit writes synchronously, so the id is stored before it is returned.
                	prefEditor.commit();
                	deviceId = uuid.toString();
                }
        	}
        }
		return deviceId;
	}
	
	/**
	 * Overwrites both the persisted id read by getDeviceId and the static DeviceID.
	 * DeviceInfoTaskNew calls this with the guid returned by the server, so the server's value
	 * replaces any locally derived one.
	 */
	public static void setDeviceID(String deviceId) {
        Context ctx = CollectApp.getCollectContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor prefEditor = settings.edit();
        if (prefEditor != null) {
        	prefEditor.putString("DeviceId", deviceId);
        	prefEditor.commit();
        }
		DeviceID = deviceId;
	}
	
	/**
	 * Returns "" when no name has been stored yet.
	 */
	public static String getDeviceName() {
		String deviceName = "";
		SharedPreferences settings = null;
		Context ctx = CollectApp.getCollectContext();
		
        settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (settings != null) {
        	if (settings.contains("DeviceName")) {
				deviceName = settings.getString("DeviceName", "");
        	}
        }
		return deviceName;
	}
	
	/**
	 * Stores the name under "DeviceName" and returns it, or returns "" without storing if the
	 * preferences or editor are unavailable.
	 */
	public String setDeviceName(String deviceName) {
        Context ctx = CollectApp.getCollectContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (settings == null) {
        	deviceName = "";
        }
        else {
            SharedPreferences.Editor prefEditor = settings.edit();
            if (prefEditor == null) {
            	deviceName = "";
            }
            else {
            	prefEditor.putString("DeviceName", deviceName);
            	prefEditor.commit();
            }
        }
		return deviceName;
	}

	public interface OnRegisterDoneListener {
		void onRegisterDone(boolean isSuccess);
	}
	
	public interface OnMessagesDoneListener {
		void onMessagesDone(boolean isSuccess);
	}
	
	public interface OnUsersDoneListener {
		void onUsersDone(boolean isSuccess);
	}
	
	public interface OnDeviceInfoDoneListener {
		void onDeviceInfoDone(boolean isSuccess);
	}
	
	public interface OnDataSourceDoneListener {
		void onDataSourceDone(boolean isSuccess, List<String> dataSources,
				String serviceAddress, String username, String password);
	}
	
	/**
	 * The task creates a ProgressDialog on this context in its constructor, so it must be called
	 * on the UI thread with a context that can show a dialog.
	 */
	public void registerPDANew(Context context, String username, String password) {
		new RegisterPDATaskNew(context, username, password).execute();
	}

  /**
   * Each call replaces the stored task, so only the most recent one can be cancelled through
   * cancelUsersTask.
   */
  public void getUsersNew() {
    getUsersTask = new GetUsersTaskNew();
    getUsersTask.execute();
  }
  
  /**
   * A cancelled AsyncTask runs onCancelled instead of onPostExecute, so usersDone is not notified
   * for it.
   */
  public void cancelUsersTask(){
    
    if(getUsersTask != null){
      getUsersTask.cancel(true);
      getUsersTask = null;
    }
    
  }
	
	public void setOnRegisterDoneListener(OnRegisterDoneListener listener) {
		this.regDone = listener;
	}
	
	public void setOnMessagesDoneListener(OnMessagesDoneListener listener) {
		this.mesDone = listener;
	}
	
	public void setOnUsersDoneListener(OnUsersDoneListener listener) {
		this.usersDone = listener;
	}
	
	public void setOnDeviceInfoDoneListener(OnDeviceInfoDoneListener listener) {
		this.deviceInfoDone = listener;
	}

	public void setOnDataSourceDoneListener(OnDataSourceDoneListener listener) {
		this.dataSourceDone = listener;
	}
	
	/**
	 * serviceAddress is also passed as the first execute argument, which is where the task takes
	 * its url from.
	 */
	public void getDataSourcesNew(Context context, String username, String password, String serviceAddress) {
		new GetDataSourcesNewTask(context, username, password, serviceAddress).execute(serviceAddress, username, password);
	}
	
	/**
	 * No progress dialog and no context. The try only covers starting the task; failures in the
	 * background work happen on another thread and are reported through dataSourceError.
	 */
	public void getDataSources(String url, String user, String pass) {
		try {

		new GetDataSourcesTask().execute(url, user, pass);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * When isUpdate is true, the task shows a non-cancelable progress dialog on context while it
	 * runs.
	 */
	public void getDataSources(String url, String user, String pass, boolean isUpdate, Context context) {
		try {

		new GetDataSourcesTask(isUpdate, context).execute(url, user, pass);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Asks the server for the registration of deviceName; on success, the guid returned by the
	 * server becomes the stored device id.
	 */
	public void getDeviceInfoNew(Context context, String deviceName, String userName, String password) {
		new DeviceInfoTaskNew(context, deviceName, userName, password).execute();
	}
	
	/**
	 * Callback for the data sources request.
	 */
	public interface onDataSourceDoneListenerNew {
		void onDataSourceDoneNew(Map<String, String> dataSourceMap, CharSequence[] choices, String username, String password, String serviceAddress);
	}
	
	public void setOnDataSourceDoneListenerNew(onDataSourceDoneListenerNew listenerNew) {
		this.dataSourceDoneListenerNew = listenerNew;
	}
	
	/**
	 * Performs the HTTP request on the calling thread, so it must not run on the main thread. The
	 * filter asks for every Device row whose DeviceName is not equal to this device's name. The
	 * order of ResponseColumns fixes the column indexes that saveDevices reads.
	 */
	public static void syncDevices() {
		// get devices from the server
		FilterTableRequest theRequest = new FilterTableRequest();
		theRequest.FilterColumnNames = new ArrayList<String>();
		theRequest.FilterColumnNames.add("DeviceName");
		theRequest.FilterColumnValues = new ArrayList<String>();
		theRequest.FilterColumnValues.add(getDeviceName());
		theRequest.FilterColumnOperators = new ArrayList<String>();
		theRequest.FilterColumnOperators.add("NEQ");
		theRequest.ResponseColumns = new ArrayList<String>();
		theRequest.ResponseColumns.add("DeviceID");
		theRequest.ResponseColumns.add("DeviceName");
		theRequest.ResponseColumns.add("CurrentProgramId");
		theRequest.ResponseColumns.add("DeviceGuid");
		theRequest.ResponseColumns.add("DeviceType");
		theRequest.ResponseColumns.add("Enabled");
		theRequest.ResponseColumns.add("DateUpdated");
		
		ResourceHelper.HttpResponseStream postData = WebServiceHelper.filterTable("Device", theRequest, true); 
		if (postData.httpStream != null) {
			// parse output stream
			try {
				FilterTableResponse resp;
				
				Matcher matcher = new DateMatcher();
				Serializer serializer = new Persister(matcher);
				resp = serializer.read(FilterTableResponse.class, postData.httpStream, false);
				
				// Stride > 1 guarantees at least one slot past index 0 in each column, which is
				// where saveDevices starts reading.
				if ((resp != null) &&
					(resp.ErrorCode == EGRTErrorCode.NoError) &&
					(resp.Results != null) &&
					(resp.Stride > 1)) {
					saveDevices(resp.Results, resp.Stride);
					loadDevices();
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			// Releases the stream whether or not parsing succeeded; parse exceptions are caught
			// above, so this line is still reached.
			WebServiceHelper.releaseStream(postData.httpStream);
		}	
	}
	
	/**
	 * Results is a flat, column-major list: column c occupies indices c*stride to
	 * c*stride+stride-1, and slot 0 of each column is skipped. For example, with stride 3 the loop
	 * reads rows 1 and 2; row 2's name is at 2+3=5 and its lastUpdated at 6*3+2=20, so the list
	 * needs 7*3=21 entries. Each row goes to a private file "device--<current
	 * username>--<deviceId>" as seven lines in column order. MODE_PRIVATE replaces any existing
	 * file of the same name.
	 */
	private static void saveDevices(List<String> deviceList, int stride) {
		for (int idx=1; idx<stride; idx++) {
			String deviceId = deviceList.get(idx);
			String deviceName = deviceList.get(idx + stride);
			String currentProgramId = deviceList.get((stride * 2) + idx);
			String deviceGuid = deviceList.get((stride * 3) + idx);
			String deviceType = deviceList.get((stride * 4) + idx);
			String deviceEnabled = deviceList.get((stride * 5) + idx);
			String lastUpdated = deviceList.get((stride * 6) + idx);
			StringBuilder filename = new StringBuilder();
			FileOutputStream fos = null;
			
			filename.append("device");
			filename.append("--");
			filename.append(UserHelper.getCurrentUsername());
			filename.append("--");
			filename.append(deviceId);
			try {
				Context ctx = CollectApp.getCollectContext();
				fos = ctx.openFileOutput(filename.toString(), Context.MODE_PRIVATE);		
				PrintStream p = new PrintStream(fos);
				// println writes the text "null" for a null String, which is why loadDevices
				// compares each line with "null".
				p.println(deviceId);
				p.println(deviceName);
				p.println(currentProgramId);
				p.println(deviceGuid);
				p.println(deviceType);
				p.println(deviceEnabled);
				p.println(lastUpdated);
				// Closing the PrintStream also closes fos; the second close in finally has no
				// further effect.
				p.close();
			}
			catch (FileNotFoundException ex) {
				ex.printStackTrace();
			}
			finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Empties existing maps rather than replacing them, so any references held to them see the
	 * cleared contents.
	 */
	public static void prepareDeviceList() {
		if (_devicesByName != null) {
			_devicesByName.clear();
		}
		else {
			_devicesByName = new HashMap<String, DeviceItem>();
		}
		
		if (_devicesByGuid != null) {
			_devicesByGuid.clear();
		}
		else {
			_devicesByGuid = new HashMap<String, DeviceItem>();
		}
	}
	
	/**
	 * Counts as present when either the name or the guid is already a key.
	 */
	public static boolean containsDevice(DeviceItem item) {
		return _devicesByName.containsKey(item.getDeviceName()) || _devicesByGuid.containsKey(item.getDeviceGuid());
	}
	
	/**
	 * Drops stale keys before re-adding. If item is newer than the entry stored under the same
	 * name, that entry's guid key is removed. If item is newer than the entry stored under the
	 * same guid, that entry's name key is removed. For example, stored {name X, guid g1} plus a
	 * newer item {X, g2} removes g1, then addDevice maps both X and g2 to the new item. addDevice
	 * runs even when item is older, so item always ends up under its own two keys.
	 */
	public static void updateDevice(DeviceItem item) {
		DeviceItem diName = _devicesByName.get(item.getDeviceName());
		if (diName != null) {
			if (item.isNewer(diName)) {
				// newer -- check if need to remove 'older' info under guid
				DeviceItem diTmpGuid = _devicesByGuid.get(diName.getDeviceGuid());
				if (diTmpGuid != null) {	
					_devicesByGuid.remove(diName.getDeviceGuid());
				}	
			}
		}
		
		DeviceItem diGuid = _devicesByGuid.get(item.getDeviceGuid());
		if (diGuid != null) {
			if (item.isNewer(diGuid)) {
				// need to remove 'older' info under name
				DeviceItem diTmpName = _devicesByName.get(diGuid.getDeviceName());
				if (diTmpName != null) {
					_devicesByName.remove(diGuid.getDeviceName());
				}
			}
		}
		addDevice(item);
	}
	
	/**
	 * Overwrites any existing entry under the same name or guid.
	 */
	public static void addDevice(DeviceItem item) {
		_devicesByName.put(item.getDeviceName(), item);
		_devicesByGuid.put(item.getDeviceGuid(), item);
	}
	
	/**
	 * Rebuilds both maps from the files saveDevices wrote for the current user. It reads the seven
	 * lines in the same order they were written. Files are matched by the "device--<username>"
	 * prefix. An IOException stops the whole loop, leaving only the devices read before it.
	 */
	public static void loadDevices() {
		Context ctx = CollectApp.getCollectContext();
		String[] files = ctx.fileList();
		String userMsgPrefix;
		prepareDeviceList();
		
		try {
			for (String f : files) {
				StringBuilder sb = new StringBuilder();
				sb.append("device");
				sb.append("--");
				sb.append(UserHelper.getCurrentUsername());
				userMsgPrefix = sb.toString();
				
				if (f.startsWith(userMsgPrefix)) {
					DeviceItem di = new DeviceItem();
					FileInputStream fis = ctx.openFileInput(f);
					BufferedInputStream bis = new BufferedInputStream(fis);
					DataInputStream dis = new DataInputStream(bis);
					Integer devid = null;
					String devname;
					Integer progid = null;
					String devguid;
					String devtype;
					Boolean enabled;
					String strUpdated;
					Calendar lastUpdated = null;
					
					String strDevId = dis.readLine();
					// "null" is the text saveDevices writes for a missing value; in that case
					// devid stays null and setDeviceId is not called.
					if (!"null".equals(strDevId)) {
						devid = Integer.parseInt(strDevId);
					}
					devname = dis.readLine();
					String strProgId = dis.readLine();
					if (!"null".equals(strProgId)) {
						progid = Integer.parseInt(strProgId);
					}
					devguid = dis.readLine();
					devtype = dis.readLine();
					enabled = Boolean.parseBoolean(dis.readLine());
					strUpdated = dis.readLine();
					if (!"null".equals(strUpdated)) {
						Date d = null;
						// Expects a US-locale 12-hour time with an AM/PM marker. If parsing fails,
						// d stays null and lastUpdated keeps the current time from
						// Calendar.getInstance.
						SimpleDateFormat dateFmt = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
						try {
							d = dateFmt.parse(strUpdated);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						lastUpdated = Calendar.getInstance();
						if (d != null) {
							// Copies the parsed fields into the Calendar; Date.getYear counts from
							// 1900, hence the +1900. The milliseconds of the current time are left
							// unchanged.
							lastUpdated.set(d.getYear()+1900, d.getMonth(), d.getDate(), 
									        d.getHours(), d.getMinutes(), d.getSeconds());
						}
					}

					if (devid != null) {
						di.setDeviceId(devid);
					}
					else {
						Log.v("loadDevice()", "devid is NULL");
					}
					// A missing name or type (written as "null") leaves the DeviceItem default
					// instead of storing the literal text.
					if ((devname != null) && (! "null".equals(devname))) {
						di.setDeviceName(devname);				
					}
					if (progid != null) {
						di.setCurrentProgramId(progid);
					}
					if (devguid != null) {
						di.setDeviceGuid(devguid);
					}
					if ((devtype != null) && (! "null".equals(devtype))) {
						di.setDeviceType(devtype);
					}
					if (enabled != null) {
						di.setDeviceEnabled(enabled);
					}
					if (lastUpdated != null) {
						di.setLastUpdated(lastUpdated);
					}

					// Closing dis alone would also close bis and fis; the three closes release the
					// same file.
					fis.close();
					bis.close();
					dis.close();
					// Does the user device list need to be updated?
					if (di.isValidDevice()) {
						if (containsDevice(di)) {
							updateDevice(di);
						}
						else {
							addDevice(di);
						}
					}							
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a new list built from the name-keyed map, in HashMap iteration order, which is
	 * unspecified. Changing the list does not change the cache.
	 */
	public static List<DeviceItem> getDevices() {
		List<DeviceItem> diList = new ArrayList<DeviceItem>();
		
		for (DeviceItem di : _devicesByName.values()) {
			diList.add(di);
		}
		return diList;
	} 
	
	/**
	 * Deletes the current user's device files only; the in-memory maps keep their entries until
	 * the next loadDevices.
	 */
	public static void clearDevices() {
		Context ctx = CollectApp.getCollectContext();
		String[] files = ctx.fileList();
		String strFile = null;
		String userMsgPrefix = null;

		for (int i = 0; i < files.length; i++) {
			strFile = files[i];
			StringBuilder sb = new StringBuilder();
			sb.append("device");
			sb.append("--");
			sb.append(UserHelper.getCurrentUsername());
			userMsgPrefix = sb.toString();
			if (strFile.startsWith(userMsgPrefix)) {
				ctx.deleteFile(strFile);
			}
		}
	}

	/**
	 * Returns true only when isGooglePlayServicesAvailable reports SUCCESS; the Class.forName
	 * probe only logs and does not change the result. For resolvable statuses with a non-null
	 * activity, it shows the Play services error dialog or starts a resolution, tagged with the
	 * matching request code. With a null activity it shows no UI. Network, internal and unlisted
	 * errors just return false.
	 */
	public static boolean mapsAvailable(Activity act) {
		boolean mapVal = false;
		
		// Check that Google Maps is available
		try {
			Class.forName("com.google.android.gms.maps.GoogleMap");
		} catch (Exception ex) {
			Log.v("MainTabBar", "Google maps library not available.");
		}
		
		// Check for errors with Google Play Services
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(CollectApp.getCollectContext());
		if (status != ConnectionResult.SUCCESS) {
			switch(status) {
				case ConnectionResult.SERVICE_MISSING:
					if (act != null) {
						Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, act, GOOGLE_PLAY_SERVICE_MISSING_CODE);
						dialog.show();
					}
					break;
					
				case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
					if (act != null) {
						Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, act, GOOGLE_PLAY_SERVICE_UPDATE_CODE);
						dialog.show();
					}
					break;
					
				case ConnectionResult.SERVICE_DISABLED:
					if (act != null) {
						Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, act, GOOGLE_PLAY_SERVICE_DISABLED_CODE);
						dialog.show();
					}
					break;
					
				case ConnectionResult.SIGN_IN_REQUIRED:
					if (act != null) {
						ConnectionResult conn;

						conn = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null);
						try {
							conn.startResolutionForResult(act, GOOGLE_PLAY_SERVICE_SIGN_IN_CODE);
						} catch (IntentSender.SendIntentException e) {
							e.printStackTrace();
						}
					}
					break;
					
				case ConnectionResult.INVALID_ACCOUNT:
					if (act != null) {
						ConnectionResult conn;

						conn = new ConnectionResult(ConnectionResult.INVALID_ACCOUNT, null);
						try {
							conn.startResolutionForResult(act, GOOGLE_PLAY_SERVICE_INVALID_ACCT_CODE);
						} catch (IntentSender.SendIntentException e) {
							e.printStackTrace();
						}
					}
					break;
					
				case ConnectionResult.RESOLUTION_REQUIRED:
					if (act != null) {
						ConnectionResult conn;

						conn = new ConnectionResult(ConnectionResult.RESOLUTION_REQUIRED, null);
						try {
							conn.startResolutionForResult(act, GOOGLE_PLAY_SERVICE_RESOLUTION_CODE);
						} catch (IntentSender.SendIntentException e) {
							e.printStackTrace();
						}
					}
					break;
					
				case ConnectionResult.NETWORK_ERROR:
				case ConnectionResult.INTERNAL_ERROR:
				default:
					break;
			}
		}
		else {
			mapVal = true;
		} 
	
		return mapVal;
	}

/**
 * @class extend a background process to register the device in another thread.
 *
 */
	private class RegisterPDATaskNew extends AsyncTask<String, Void, Boolean> {

		/**
		 * The dialog is created in the constructor, so the task must be built on the UI thread.
		 */
		ProgressDialog dialog;
		Context context;
		String username;
		String password;

		public RegisterPDATaskNew(Context context, String username, String password) {
			super();
			this.context = context;
			dialog = new ProgressDialog(context);
			this.username = username;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage(context.getString(R.string.progress_please_wait));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			// Builds the registration from the stored device name, "manufacturer model" as the
			// type, and the persisted guid. SenderId is filled only while the static DeviceID is
			// still empty, and in that case DeviceID is set to the guid. The request is then
			// posted with the given credentials. On a NoError reply the user is made current and
			// the data source is set. Afterwards the user's default data source from UserHelper
			// replaces it.
			boolean bRet = false;
			DeviceRegistrationRequest req = new DeviceRegistrationRequest();		
			req.Device = new DeviceMobileDTO();		
			req.Device.DeviceName = DeviceHelper.getDeviceName();
			req.Device.DeviceType = Build.MANUFACTURER + " " + Build.MODEL;
			req.Device.DeviceGuid = DeviceHelper.getDeviceId();
			req.Device.Enabled = true;
			req.Device.InUse = true;
			if ("".equals(DeviceHelper.DeviceID)) {
				DeviceHelper.DeviceID = req.Device.DeviceGuid;
				req.SenderId = DeviceHelper.DeviceID;
			}
			try {
				PackageManager manager = context.getPackageManager();
				PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
				req.Device.RDMSVersion = info.versionName;
				if ("".equals(DeviceHelper.RDMSVersion)) {
					DeviceHelper.RDMSVersion = req.Device.RDMSVersion;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// Cleared before the request so a success leaves no text from an earlier attempt. A
			// null parse result also leaves it empty with bRet false.
			registerError = "";
			// make the registrations request
			ResourceHelper.HttpResponseStream xml = WebServiceHelper.registerPda(req, username, password, true);

			if (xml.httpStream != null) {

				try {
					DeviceRegistrationResponse resp;

					Matcher matcher = new DateMatcher();
					Serializer serializer = new Persister(matcher);
					resp = serializer.read(DeviceRegistrationResponse.class, xml.httpStream, false);

					if (resp != null) {

						if (resp.ErrorCode == EGRTErrorCode.NoError) {
							bRet = true;
						} else {
							bRet = false;
						}
						if (!bRet) {

							registerError = resp.FaultMessage;
						}
						else {
							
							UserHelper.setCurrentUser(username, password);
							String dataSource = WebServiceHelper.getDataSource();
							WebServiceHelper.setDataSource(dataSource);
							
						}

					}
				}
				catch (Exception ex) {
					// Error text precedence: a message recognised by checkExpectedException, then
					// the non-empty HTTP result text, then the exception's own message.
					String exStr = WebServiceHelper.checkExpectedException(ex);
					if (exStr != null) {
						registerError = exStr;
					}
					else if ((xml.httpResult != null) && (!xml.httpResult.equals(""))) {
						registerError = xml.httpResult;
					}
					else {
						registerError = ex.getMessage();
					}
				}	
				finally {
					WebServiceHelper.releaseStream(xml.httpStream);
				}
			}	
			else {
				// With no stream at all, the HTTP result text is used when present; otherwise the
				// generic web service error string is used.
				if ((xml.httpResult != null) && (!xml.httpResult.equals(""))) {
					registerError = xml.httpResult;
				}
				else {
					Resources res = CollectApp.getCollectResources();
					registerError =  res.getString(R.string.error_webservice_error);
				}
			}
			// Runs after the parse block, so the data source set there is replaced by the user's
			// default one from UserHelper.
			if (bRet) {
				// Set to user's default data source
				UserHelper.setCurrentUser(username, password);		
				String dataSource = UserHelper.getUserDataSource(username);
				WebServiceHelper.setDataSource(dataSource);
			}
			return bRet;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			try {
				dialog.dismiss();
			} catch (Exception ex) {
				// Dismiss on activity that was destroyed
			}
			// The listener runs on the UI thread after the dialog is closed; success or failure
			// goes through the same call, with details in getLastRegError.
			if (regDone != null) {
				regDone.onRegisterDone(result);
			}
		}
	}
	
/**
 * @class extend a background process to fetch the available data sources in another thread.
 *
 */
private class GetDataSourcesNewTask extends AsyncTask<String, Void, Boolean> {

	
	/**
	 * url comes from the first execute argument. retVal maps the second ":"-separated part of each
	 * data source entry to its first part. choiceArray holds the choices shown to the caller.
	 */
	List<String> dataSources = null;
	String url;
	String username;
	String password;
	CharSequence[] choiceArray;
	Map<String, String> retVal;
	Context context;
	ProgressDialog dialog;

	public GetDataSourcesNewTask(Context context, String username, String password, String serviceAddress) {
		super();
		this.context = context;
		this.username = username;
		this.password = password;
		dialog = new ProgressDialog(context);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog.setMessage(context.getString(R.string.progress_please_wait));
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * On failure every argument is null, and the caller reads getLastDataSourceError for the
	 * reason. The context is released only after the callback runs.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		dialog.dismiss();
		if (result) {
			dataSourceDoneListenerNew.onDataSourceDoneNew(retVal, choiceArray, username, password, url );
		} else {
			dataSourceDoneListenerNew.onDataSourceDoneNew(null, null, null, null, null );
		}
		context = null;
	}

	@Override
	protected Boolean doInBackground(String... arg0) {

		GetAvailableDataSources resp = new GetAvailableDataSources();
		boolean bRet = false;

		if ((arg0.length >= 1) && (arg0[0] != null)) {
			url = (String) arg0[0];
		}

		dataSourceError = "";
		// make the data sources request
		ResourceHelper.HttpResponseStream xml = WebServiceHelper.getDataSources(url, username, password, true);
		if (xml.httpStream != null) {
			try {
				Matcher matcher = new DateMatcher();
				Serializer serializer = new Persister(matcher);
				resp = serializer.read(GetAvailableDataSources.class, xml.httpStream, false);
				if (resp != null) {
					if (resp.ErrorCode == EGRTErrorCode.NoError) {
						bRet = true;
					} else {
						bRet = false;
					}
					if (!bRet) {
						dataSourceError = resp.FaultMessage;
					} else {
						// An empty list with NoError still counts as a failure. Here both
						// FailedConnects > 0 and the no-counter case report the server-unavailable
						// string, while DisabledAccounts > 0 reports the invalid-password string.
						dataSources = resp.DataSources;
						int dsCount = dataSources.size();
						if (dsCount == 0) {
							if (resp.FailedConnects > 0) {
								 bRet = false;
								dataSourceError = context.getString(R.string.error_server_unavailable);
							} else if (resp.DisabledAccounts > 0) {
								 bRet = false;
								dataSourceError = context.getString(R.string.error_invalid_password);
							} else {
								 bRet = false;
								dataSourceError = context.getString(R.string.error_server_unavailable);
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				
				String exStr = WebServiceHelper.checkExpectedException(ex);
				if (exStr != null) {
					dataSourceError = exStr;
				} else if ((xml.httpResult != null) && (!xml.httpResult.equals(""))) {
					dataSourceError = xml.httpResult;
					// The raw "Network unreachable" text is replaced with the localised
					// unknown-host message.
					if ("Network unreachable".equals(dataSourceError)) {
						dataSourceError = context.getString(R.string.error_unknown_host);
					}
				} else {
					dataSourceError = ex.getMessage();
				}
			}
			WebServiceHelper.releaseStream(xml.httpStream);
		} else {
			if ((xml.httpResult != null) && (!xml.httpResult.equals(""))) {
				dataSourceError = xml.httpResult;
			} else {
				dataSourceError = context.getString(R.string.error_webservice_error);
			}
		}

		// On success the user is made current and the url becomes the service address before the
		// choices are built.
		if (bRet) {
			UserHelper.setCurrentUser(username, password);
			// add the user's current service address
			WebServiceHelper.setServiceAddress(url);
			// A single entry "A:B" gives retVal {B=A} and choiceArray ["A"]. "A" is selected as
			// the data source at once, and the program data is cleared.
			if ((dataSources.size() == 1) && (dataSources.get(0).split(":").length >= 2))
			{
				String value = dataSources.get(0);
				String[] dsItem = value.split(":");
				retVal = new LinkedHashMap<String, String>();
				retVal.put(dsItem[1], dsItem[0]);
				choiceArray = new CharSequence[1];
				choiceArray[0] = dsItem[0];
				WebServiceHelper.setDataSource(choiceArray[0].toString());
				// clear the default project
				ProgramHelper.clearProgramData();
			}
			else
			{
				// With several entries, "A:B" and "C:D" give retVal {B=A, D=C} and choiceArray
				// ["B","D"] in insertion order. Entries without a ":" are skipped. Duplicate
				// second parts collapse to one key, and the later entry wins.
				List<String> dsList = new ArrayList<String>(dataSources);
				retVal = new LinkedHashMap<String, String>();
				for (String value : dataSources) {
					String[] dsItem = value.split(":");
					if ((dsItem != null) && (dsItem.length >= 2)) {
						retVal.put(dsItem[1], dsItem[0]);
					}		
				}	
				choiceArray = new CharSequence[retVal.size()];
				int i = 0;
				for (CharSequence item : retVal.keySet())
					choiceArray[i++] = item;
			}
		}
		return bRet;
	}
}




/**
 * Fetches data sources and reports them through dataSourceDone. The credentials are URL-encoded
 * for the request and decoded again before the callback. Arguments that were not supplied fall
 * back to the current user, password and service address when the callback runs.
 */
private class GetDataSourcesTask extends AsyncTask<String, Void, Boolean> {

	List<String> dataSources = null;
	String url;
	String user;
	String pass;
	boolean isUpdate;
	private ProgressDialog dialog;
	private Context context;

	/**
	 * isUpdate stays false and context null, so no dialog is created or shown.
	 */
	public GetDataSourcesTask() {
	  super();
	}

	public GetDataSourcesTask(boolean isUpdate, Context context) {
		super();
		this.isUpdate = isUpdate;
		this.context = context;
		if (this.isUpdate) {
			dialog = new ProgressDialog(this.context);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (isUpdate) {
			dialog.setMessage(context
					.getString(R.string.progress_update));
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	@Override
	protected Boolean doInBackground(String... arg0) {

		Resources res = CollectApp.getCollectResources();
		GetAvailableDataSources resp = new GetAvailableDataSources();
		boolean bRet = false;

		if ((arg0.length >= 1) && (arg0[0] != null)) {
			url = (String) arg0[0];
		}
		if ((arg0.length >= 2) && (arg0[1] != null)) {
			// The one-argument URLEncoder.encode uses the platform default charset; onPostExecute
			// decodes with the matching URLDecoder.decode.
			user = URLEncoder.encode((String) arg0[1]);
		}

		if ((arg0.length >= 3) && (arg0[2] != null)) {
			pass = URLEncoder.encode((String) arg0[2]);
		}
		dataSourceError = "";
		
		// If the URL has changed, reset ResourceHelper
		String currentSvcAddress = WebServiceHelper.getServiceAddress();
		// When the requested url differs from the current service address, the ResourceHelper
		// cache is reset before the request so no data from the old server is reused.
		if ((url != null) && (!url.equals(currentSvcAddress))) {
			ResourceHelper.update();
		}
		
		// make the data sources request
		ResourceHelper.HttpResponseStream xml = WebServiceHelper
				.getDataSources(url, user, pass, true);

		if (xml.httpStream != null) {
			try {

				Matcher matcher = new DateMatcher();
				Serializer serializer = new Persister(matcher);
				resp = serializer.read(GetAvailableDataSources.class,
						xml.httpStream, false);

				if (resp != null) {

					if (resp.ErrorCode == EGRTErrorCode.NoError) {
						bRet = true;
					} else {
						bRet = false;
					}

					// A server-reported fault also resets the ResourceHelper cache, so a failed
					// lookup leaves no cached data from before.
					if (!bRet) {
						dataSourceError = resp.FaultMessage;
						
						// Invalidate cached data in ResourceHelper
						ResourceHelper.update();
					} else {
						dataSources = resp.DataSources;
						int dsCount = dataSources.size();
						// Here FailedConnects > 0 maps to the invalid-password string and
						// DisabledAccounts > 0 to the disabled-account string; otherwise the
						// server-unavailable string is used.
						if (dsCount == 0) {
							if (resp.FailedConnects > 0) {
								bRet = false;
								dataSourceError = res
										.getString(R.string.error_invalid_password);
							} else if (resp.DisabledAccounts > 0) {
								bRet = false;
								dataSourceError = res
										.getString(R.string.error_disabled_account);
							} else {
								bRet = false;
								dataSourceError = res
										.getString(R.string.error_server_unavailable);
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				
				String exStr = WebServiceHelper.checkExpectedException(ex);
				if (exStr != null) {
					dataSourceError = exStr;
					}
				else if ((xml.httpResult != null)
						&& (!xml.httpResult.equals(""))) {
					dataSourceError = xml.httpResult;
					if("Network unreachable".equals(dataSourceError))
						dataSourceError = res.getString(R.string.error_unknown_host);
				} else {
					dataSourceError = ex.getMessage();
				}
			}

			WebServiceHelper.releaseStream(xml.httpStream);
		} else {
			if ((xml.httpResult != null) && (!xml.httpResult.equals(""))) {
				dataSourceError = xml.httpResult;
			} else {
				dataSourceError = res
						.getString(R.string.error_webservice_error);
			}
		}
		return bRet;
	}

	@Override
	protected void onPostExecute(Boolean result) {

		if (isUpdate) {
			dialog.dismiss();
		}

		// The callback is skipped when no listener is set. Null fields are filled from the current
		// user state just before they are decoded and passed on.
		if (dataSourceDone != null) {
			if (user == null)
				user = UserHelper.getCurrentUsername();

			if (pass == null)
				pass = UserHelper.getCurrentPassword();

			if (url == null)
				url = WebServiceHelper.getServiceAddress();

			dataSourceDone.onDataSourceDone(result, dataSources, url,
					URLDecoder.decode(user), URLDecoder.decode(pass));
		}
	}
}



	/**
	 * @class extend a background process to extract device data in another thread.
	 *
	 */
	private class DeviceInfoTaskNew extends AsyncTask<String, Void, Boolean> {

		/**
		 * username is stored, but the request is built from deviceName and password only.
		 */
		ProgressDialog dialog;
		Context context;
		String username;
		String password;
		String deviceName;

		public DeviceInfoTaskNew(Context context, String deviceName, String username, String password) {
			super();
			this.context = context;
			dialog = new ProgressDialog(context);
			this.username = username;
			this.password = password;
			this.deviceName = deviceName;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage(context.getString(R.string.progress_please_wait));
			dialog.setCancelable(false);
			dialog.show();
		}
		
		@Override
		protected Boolean doInBackground(String... arg0) {
			boolean bRet = false;
			deviceInfoError = "";
			
			// make the device info request
			ResourceHelper.HttpResponseStream xml = WebServiceHelper.getDeviceInfo(deviceName, password, true);

			if (xml.httpStream != null) {

				try {
					
			        // The Registry is consulted while reading, so binding the Date and String
			        // converters after the Persister is created still applies them to this read.
			        Registry registry = new Registry();
			        Strategy strategy = new RegistryStrategy( registry );
			        Serializer serializer = new Persister( strategy );
			        registry.bind( Date.class, DateMatcher.class);
			        registry.bind( String.class, SimpleXMLStringConverter.class);
					DeviceRegistrationInfoResponse resp = serializer.read(DeviceRegistrationInfoResponse.class, xml.httpStream, false);
					
					if (resp != null) {
						if (resp.ErrorCode != EGRTErrorCode.NoError) {
							deviceInfoError = resp.FaultMessage;
						}
						else {
							// A NoError reply without RegistrationData is still a failure,
							// reported with the error_device_name_chosen_msg string.
							if (resp.RegistrationData != null) {
								// Persisting the server's guid means the next getDeviceId call
								// returns it instead of the locally derived id.
								setDeviceID(resp.RegistrationData.DeviceGuid);
								bRet = true;
							}
							else {
								Resources res = CollectApp.getCollectResources();
								deviceInfoError = res.getString(R.string.error_device_name_chosen_msg);
							}
						}
					}
				}
				catch (Exception ex) {
					String exStr = WebServiceHelper.checkExpectedException(ex);
					if (exStr != null) {
						deviceInfoError = exStr;
					}
					else if ((xml.httpResult != null) && (!xml.httpResult.equals(""))) {
						deviceInfoError = xml.httpResult;
					}
					else {
						deviceInfoError = ex.getMessage();
					}
				}	
				finally {
					WebServiceHelper.releaseStream(xml.httpStream);
				}
			}	
			else {
				if ((xml.httpResult != null) && (!xml.httpResult.equals(""))) {
					deviceInfoError = xml.httpResult;
				}
				else {
					Resources res = CollectApp.getCollectResources();
					deviceInfoError =  res.getString(R.string.error_webservice_error);
				}
			}
			return bRet;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			dialog.dismiss();
			if (deviceInfoDone != null) {
				deviceInfoDone.onDeviceInfoDone(result);
			}
		}
	}
	
  /**
   * @extend a background process to extract users in another thread.
   *
   */
  private class GetUsersTaskNew extends AsyncTask<String, Void, Boolean> {
  
    /**
     * Syncs users first and fetches notifications only if that succeeds; the result is true only
     * when both steps return true.
     */
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      
    }

    @Override
    protected Boolean doInBackground(String... arg0) {
      boolean bRet = false;
      
      if (UserHelper.syncUsers()) {
        bRet = WebServiceHelper.getNotification();
      }        
      return bRet;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      
      if (result)
        Log.i("GetUsersTaskNew", "true");
      else
        Log.i("GetUsersTaskNew", "false");
      
      // Runs only for a task that was not cancelled.
      if (usersDone != null) {
        usersDone.onUsersDone(result);
      }
    }

  }
}
