/*
 * Builds request URLs for remote assessment, reporting, query and notification services, sends
 * them through ResourceHelper's GET, POST and PUT helpers, and keeps the service address and the
 * current data source in the default shared preferences. Most request methods assemble the URL in
 * the same order: the stored address, then defaultServiceVersion and a slash, then a service path,
 * then the data source as dbKey, then user and creds taken from UserHelper, with defaultUserName
 * and defaultPassword used when either is null. Request bodies are written as XML by a Simple XML
 * Persister set up with a DateMatcher. Most request methods catch their failures and fold them
 * into an HttpResponseStream whose httpResult holds the exception message, so callers check
 * httpStream for null before reading. Callers own the returned stream and close it, often through
 * releaseStream, which also drops the connection ResourceHelper keeps.
 */
package com.vellevan.collectlibrary.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.R;
import com.vellevan.collectlibrary.requests.DeviceRegistrationRequest;
import com.vellevan.collectlibrary.requests.EGRTErrorCode;
import com.vellevan.collectlibrary.requests.ExecuteReportRequest;
import com.vellevan.collectlibrary.requests.FilterTableRequest;
import com.vellevan.collectlibrary.requests.GetExtendedReferenceTablesResponse;
import com.vellevan.collectlibrary.requests.NotificationInfoResponse;
import com.vellevan.collectlibrary.requests.PostAssessmentMediaPortionResponse;
import com.vellevan.collectlibrary.requests.PostAssessmentRequest;
import com.vellevan.collectlibrary.requests.PostMessageRequest;
import com.vellevan.collectlibrary.requests.SendAlertRequest;
import com.vellevan.rdmscollect.objects.ReportHeaderMobileDTO;
import com.vellevan.rdmscollect.objects.refSlotScopeDTO;
import com.vellevan.rdmscollect.objects.refSlotTypeDTO;
import com.vellevan.rdmscollect.storage.refSlotScopeDTOStorage;
import com.vellevan.rdmscollect.storage.refSlotTypeDTOStorage;
import com.vellevan.rdmscollect.utils.DateMatcher;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.xmlpull.v1.XmlPullParserException;

public class WebServiceHelper
{
	/**
	 * Prepended only by executeReport and registerPda; the other POST methods send the serializer
	 * output without this declaration.
	 */
	public final static String XML_HEADER = "<?xml version=\"1.0\"?>\n";

	/**
	 * Charset name passed to URLEncoder.encode for user names and passwords.
	 */
	private static final String UTF = "UTF-8";
	/**
	 * Matches a class="..." attribute with no whitespace inside the quotes but not the space
	 * before it, so postAssessment turns <Items class="java.util.ArrayList"> into <Items >.
	 */
	private static final Pattern S_PATTERN = Pattern.compile("class=\"\\S+\"");
	/**
	 * Matches an OpAreaId element holding Integer.MIN_VALUE together with its trailing newline;
	 * the same element with any other value, or not followed directly by a newline, is left in
	 * place.
	 */
	private static final Pattern OP_AREA_PATTERN = Pattern.compile("<OpAreaId>-2147483648</OpAreaId>\n");
	/**
	 * Same rule for LocationTypeId; only the element text and newline are removed, so any
	 * indentation before the element stays and joins the next line.
	 */
	private static final Pattern LOC_TYPE_PATTERN = Pattern.compile("<LocationTypeId>-2147483648</LocationTypeId>\n");

	/**
	 * Appended as it stands, not URL-encoded, as the user value whenever no user name is available
	 * from the caller or UserHelper.
	 */
	private static String defaultUserName = "Dev";
	/**
	 * Appended as it stands, not URL-encoded, as the creds value whenever no password is available
	 * from the caller or UserHelper.
	 */
	private static String defaultPassword = "DEFAULT_PASSWORD_PLACEHOLDER";
	
	/**
	 * Written into preferences by initServicePreferences only when no service address is stored
	 * yet.
	 */
	private static String defaultServiceBaseAddress = "https://services.example/ServiceCatalog/";
	
	/**
	 * Inserted after the service address and followed by '/' in each URL, so an address ending in
	 * "ServiceCatalog/" gives "ServiceCatalog/6.4.1/InfoServices/DataSources"; if it were null or
	 * empty, both the version and its slash would be left out.
	 */
	private static String defaultServiceVersion = "6.4.1";

	public static String getDefaultServiceVersion() {
		return defaultServiceVersion;
	}

	/**
	 * Guard for getNotification: set while a poll runs and cleared on each way out of that method,
	 * so a call made during a poll returns false at once. It is public and static, so other code
	 * can read or change it.
	 */
	public static boolean gettingNotifications = false;


	/**
	 * Reports only whether the Wi-Fi network is connected, so mobile data does not count; returns
	 * false when the connectivity service or the Wi-Fi entry is missing.
	 */
	public static boolean isWifiAvailable()
	{
		Context context = CollectApp.getCollectContext();
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectivity == null)
		{
			Log.v("WebServiceHelper", "isNetworkAvailable - getSystemService returned null");
		}
		else
		{
			NetworkInfo mWifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(mWifi != null)
			{
				return mWifi.isConnected();
			}
		}
		return false;
	}

	/**
	 * Returns true as soon as any network the system lists is CONNECTED, and false when none is or
	 * when the service or the list is null. getImage and getThumbnail check this before sending
	 * anything.
	 */
	public static boolean isNetworkAvailable()
	{
		Context context = CollectApp.getCollectContext();
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null)
		{
			Log.v("WebServiceHelper", "isNetworkAvailable - getSystemService returned null");
		}
		else
		{
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
			{
				for (int i = 0; i < info.length; i++)
				{
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the data source stored under "adatoSruec", or null if it was never written; Java
	 * appends a null String as the text "null", so URLs would then carry dbKey=null.
	 */
	public static String getDataSource()
	{
		Context ctx = CollectApp.getCollectContext();		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		if(settings != null)
		{
			if(settings.contains("adatoSruec"))
			{
				return settings.getString("adatoSruec", null);
			}
		}
		return null;
	}

	/**
	 * Persists the data source, mirrors it into UserHelper, then refreshes the slot reference
	 * tables. Returns false only when preferences or the editor are unavailable; a failed slot
	 * refresh still yields true.
	 */
	public static boolean setDataSource(String dataSource)
	{
		Context ctx = CollectApp.getCollectContext();		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		if(settings == null)
		{
			return false;
		}
		SharedPreferences.Editor editor = settings.edit();
		if(editor == null)
		{
			return false;
		}
		// Write the settings to Preferences 
		editor.putString("adatoSruec", dataSource);
		// commit writes synchronously, so the new value is in place before updateSlotInfo builds
		// dbKey from getDataSource.
		editor.commit();

		UserHelper.setCurrentDataSource(dataSource);

		// Update new SlotScopes, SlotTypes from the server, but only off the UI thread.
		if(!isUIThread())
		{
			// updateSlotInfo makes a network request and reads the reply, so it is skipped on the
			// UI thread; a caller there gets the new data source without refreshed slot tables.
			updateSlotInfo();
		}
		return true;
	}

	/**
	 * Downloads the extended reference tables for the current data source and replaces the local
	 * slot scope and slot type rows in the current user's database. Each table is cleared and
	 * refilled only when its list is present in the response: an absent list keeps the old rows,
	 * while an empty list leaves the table empty.
	 */
	private static void updateSlotInfo()
	{
		UserDBHelper db = UserHelper.getCurrentUserDB();
		if(db != null)
		{
			// Asks for XML because the reply is parsed with the XML serializer below.
			ResourceHelper.HttpResponseStream xml = getExtendedRefTables(true);
			if(xml != null)
			{
				org.simpleframework.xml.transform.Matcher matcher = new DateMatcher();
				Serializer serializer = new Persister(matcher);
				try
				{
					// The non-strict read (false) lets elements that
					// GetExtendedReferenceTablesResponse does not map be skipped instead of
					// failing the parse.
					GetExtendedReferenceTablesResponse resp = serializer.read(GetExtendedReferenceTablesResponse.class, xml.httpStream, false);
					if(resp != null)
					{
						if(resp.SlotScopes != null)
						{
							// Clearing happens before the inserts, so a failure part way through
							// the loop leaves the table holding only the rows inserted so far.
							refSlotScopeDTOStorage.clearDBTable(db);
							refSlotScopeDTOStorage rssStore = new refSlotScopeDTOStorage();
							for(refSlotScopeDTO ssDto : resp.SlotScopes)
							{
								rssStore.dbInsert(db, ssDto);
							}
						}
						if(resp.SlotTypes != null)
						{
							refSlotTypeDTOStorage.clearDBTable(db);
							refSlotTypeDTOStorage rstStore = new refSlotTypeDTOStorage();
							for(refSlotTypeDTO stDto : resp.SlotTypes)
							{
								rstStore.dbInsert(db, stDto);
							}
						}
					}
				}
				catch(Exception e)
				{
					// A parse or insert failure is logged with the HTTP result text when there is
					// one; tables changed before the failure keep their new contents.
					if(xml.httpResult != null)
					{
						Log.v("WebServiceHelper.setDataSource", xml.httpResult);
					}
				}
				// Reached after success and after a caught failure alike; it closes the stream,
				// which may be null, and drops ResourceHelper's connection.
				releaseStream(xml.httpStream);
			}
		}
		else
		{
			Log.v("WebServiceHelper", "setDataSource - user db was null");
		}
	}

	/**
	 * Returns the base address stored under "eSvrciAedderss", or null when none is stored; each
	 * URL begins with this value, so initServicePreferences has to have run before any request.
	 */
	public static String getServiceAddress()
	{
		Context ctx = CollectApp.getCollectContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		if(settings != null)
		{
			if(settings.contains("eSvrciAedderss"))
			{
				return settings.getString("eSvrciAedderss", null);
			}
		}
		return null;
	}

	/**
	 * Removes the stored address so the next initServicePreferences call writes
	 * defaultServiceBaseAddress again; unlike setServiceAddress it does not notify ResourceHelper
	 * or UserHelper.
	 */
	public static void resetServiceAddress()
	{
		Context ctx = CollectApp.getCollectContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		if(settings == null)
		{
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		if(editor == null)
		{
			return;
		}
		editor.remove("eSvrciAedderss");
		editor.commit();
	}

	/**
	 * Rejects null and empty addresses with false and stores nothing. On success the address is
	 * saved first, then ResourceHelper refreshes its cached settings and UserHelper is given the
	 * new address, in that order.
	 */
	public static boolean setServiceAddress(String address)
	{
		if((address == null) || address.isEmpty())
		{
			return false;
		}

		Context ctx = CollectApp.getCollectContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		if(settings == null)
		{
			return false;
		}
		SharedPreferences.Editor editor = settings.edit();
		if(editor == null)
		{
			return false;
		}
		editor.putString("eSvrciAedderss", address);
		editor.commit();

		// Update any cached settings.
		ResourceHelper.update();

		UserHelper.setCurrentServiceAddress(address);
		
		return true;
	}

	/**
	 * Seeds the default base address only when none is stored, so an address set earlier,
	 * including one chosen by the user, is kept.
	 */
	public static void initServicePreferences()
	{
		if(getServiceAddress() == null)
		{
			setServiceAddress(defaultServiceBaseAddress);
		}
	}

	/**
	 * Posts a report execution request to a URL shaped like
	 * "<address>6.4.1/ReportingServices/ExecuteReport/dbKey=<source>?user=<name>&creds=<pw>".
	 * Unlike most methods here, the user name and password come from the caller rather than
	 * UserHelper; a null one makes URLEncoder.encode throw, and the catch below returns that
	 * message as httpResult.
	 */
	public static ResourceHelper.HttpResponseStream executeReport(ExecuteReportRequest req, String username, String password, boolean xmlFormat)
	{
		ResourceHelper.HttpResponseStream retData = null; 
		try
		{
			StringBuilder url = new StringBuilder();
			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			url.append("ReportingServices/ExecuteReport/dbKey=");
			url.append(getDataSource());
			url.append("?user=");
			url.append(URLEncoder.encode(username, UTF));
			url.append("&creds=");
			url.append(URLEncoder.encode(password, UTF));
			org.simpleframework.xml.transform.Matcher matcher = new DateMatcher();
			Serializer serializer = new Persister(matcher);
			Writer writer = new StringWriter();
			// The XML declaration is written first, so the body is the declaration followed by the
			// serialized request.
			writer.append(XML_HEADER);
			serializer.write(req, writer);
			// Passes 12000 for both numeric arguments, where the other requests in this class pass
			// -1.
			retData = ResourceHelper.httpPostStream(url.toString(), writer.toString(), xmlFormat, 12000, 12000);
			writer.close();
		}
		catch(IOException e)
		{
			// IOException and any other exception are handled alike: a response object is created
			// if none exists and the exception message becomes its httpResult.
			e.printStackTrace();
			if(retData == null)
			{
				retData = new ResourceHelper.HttpResponseStream();
			}
			retData.httpResult = e.getMessage();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			if(retData == null)
			{
				retData = new ResourceHelper.HttpResponseStream();
			}
			retData.httpResult = ex.getMessage();
		}
		return retData;
	}

	/**
	 * Registers the device by posting a DeviceRegistrationRequest to
	 * AssessmentServices/activatepda. Here dbKey, user and creds all sit in the query string, as
	 * in "activatepda?dbKey=<source>&user=<name>&creds=<pw>", and, as in executeReport, the
	 * credentials come from the caller.
	 */
	public static ResourceHelper.HttpResponseStream registerPda(DeviceRegistrationRequest req, String username, String password, boolean xmlFormat)
	{
		ResourceHelper.HttpResponseStream retData = null;
		try
		{
			StringBuilder url = new StringBuilder();
			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			url.append("AssessmentServices/activatepda?");
			url.append("dbKey=");
			url.append(getDataSource());
			url.append("&user=");
			url.append(URLEncoder.encode(username, UTF));
			url.append("&creds=");
			url.append(URLEncoder.encode(password, UTF));
			org.simpleframework.xml.transform.Matcher matcher = new DateMatcher();
			Serializer serializer = new Persister(matcher);
			Writer writer = new StringWriter();
			writer.append(XML_HEADER);
			serializer.write(req, writer);
			retData = ResourceHelper.httpPostStream(url.toString(), writer.toString(), xmlFormat, -1, -1);
			writer.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			if(retData == null)
			{
				retData = new ResourceHelper.HttpResponseStream();
			}
			retData.httpResult = e.getMessage();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			if(retData == null)
			{
				retData = new ResourceHelper.HttpResponseStream();
			}
			retData.httpResult = ex.getMessage();
		}
		return retData;

	}

	/**
	 * Requests the list of data sources. A non-null urlBaseAddress replaces the stored address for
	 * this request only. Null credentials fall back in two steps, first to UserHelper's current
	 * user or password and then to the defaults.
	 */
	public static ResourceHelper.HttpResponseStream getDataSources(String urlBaseAddress, String username, String password, boolean xmlFormat)
	{
		ResourceHelper.HttpResponseStream programs = null;
		try
		{
			StringBuilder url = new StringBuilder();

			if(urlBaseAddress == null)
			{
				url.append(getServiceAddress());
				if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
					url.append(defaultServiceVersion);
					url.append('/');
				}
				url.append("InfoServices/DataSources");
			}
			else
			{
				url.append(urlBaseAddress);
				if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
					url.append(defaultServiceVersion);
					url.append('/');
				}
				url.append("InfoServices/DataSources");
			}
			// This endpoint takes user as a path segment, creds as the only query parameter and no
			// dbKey, as in ".../InfoServices/DataSources/user=<name>?creds=<pw>".
			url.append("/user=");
			if(username == null)
			{
				String user = UserHelper.getCurrentUsername();
				if(user == null)
				{
					url.append(defaultUserName);
				}
				else
				{
					url.append(URLEncoder.encode(user, UTF));
				}
			}
			else
			{
				url.append(URLEncoder.encode(username, UTF));
			}
			url.append("?creds=");
			if(password == null)
			{
				String pw = UserHelper.getCurrentPassword();
				if(pw == null)
				{
					url.append(defaultPassword);
				}
				else
				{
					url.append(URLEncoder.encode(pw, UTF));
				}
			}
			else
			{
				url.append(URLEncoder.encode(password, UTF));
			}
			programs = ResourceHelper.httpGetStream(url.toString(), xmlFormat, -1, -1);
		}
		catch(Exception e)
		{
			// Any failure, including an encoding error, yields a new response whose httpResult is
			// the exception message.
			e.printStackTrace();
			programs = new ResourceHelper.HttpResponseStream();
			programs.httpResult = e.getMessage();
		}
		return programs;
	}

	/**
	 * Fetches the program list for the current data source, using UserHelper's credentials or the
	 * defaults.
	 */
	public static ResourceHelper.HttpResponseStream getPrograms(boolean xmlFormat)
	{
		ResourceHelper.HttpResponseStream programs = null;
		try
		{
			StringBuilder url = new StringBuilder();
			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			url.append("AssessmentServices/Programs/dbKey=");
			url.append(getDataSource());
			url.append("?user=");
			// A real user name is URL-encoded, while the default name is appended as it stands.
			String username = UserHelper.getCurrentUsername();
			if(username == null)
			{
				url.append(defaultUserName);
			}
			else
			{
				url.append(URLEncoder.encode(username, UTF));
			}
			url.append("&creds=");
			String password = UserHelper.getCurrentPassword();
			if(password == null)
			{
				url.append(defaultPassword);
			}
			else
			{
				url.append(URLEncoder.encode(password, UTF));
			}

			programs = ResourceHelper.httpGetStream(url.toString(), xmlFormat, -1, -1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			programs = new ResourceHelper.HttpResponseStream();
			programs.httpResult = e.getMessage();
		}
		return programs;
	}

	/**
	 * Fetches the sectors of one program; programId is a path segment ahead of dbKey, as in
	 * ".../AssessmentServices/Sectors/12/dbKey=<source>?user=...".
	 */
	public static ResourceHelper.HttpResponseStream getSectors(int programId, boolean xmlFormat)
	{
		ResourceHelper.HttpResponseStream sectors = null;
		try
		{
			StringBuilder url = new StringBuilder();

			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			url.append("AssessmentServices/Sectors/");
			url.append(programId);
			url.append("/dbKey=");
			url.append(getDataSource());
			url.append("?user=");
			String username = UserHelper.getCurrentUsername();
			if(username == null)
			{
				url.append(defaultUserName);
			}
			else
			{
				url.append(URLEncoder.encode(username, UTF));
			}
			url.append("&creds=");
			String password = UserHelper.getCurrentPassword();
			if(password == null)
			{
				url.append(defaultPassword);
			}
			else
			{
				url.append(URLEncoder.encode(password, UTF));
			}
			sectors = ResourceHelper.httpGetStream(url.toString(), xmlFormat, -1, -1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			sectors = new ResourceHelper.HttpResponseStream();
			sectors.httpResult = e.getMessage();
		}
		return sectors;
	}

	/**
	 * Fetches an assessment definition by numeric id, with the same URL layout as getSectors; the
	 * overload taking a report header GUID uses AssessmentServices/Get with a lock flag instead.
	 */
	public static ResourceHelper.HttpResponseStream getAssessment(int asmntId, boolean xmlFormat)
	{
		ResourceHelper.HttpResponseStream assessment = null;
		try
		{
			StringBuilder url = new StringBuilder();
			//TODO Check the DB to ensure caching the data is okay with the logic checks being done in the code.
			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			url.append("AssessmentServices/AssessmentDefinition/");
			url.append(asmntId);
			url.append("/dbKey=");
			url.append(getDataSource());
			url.append("?user=");
			String username = UserHelper.getCurrentUsername();
			if(username == null)
			{
				url.append(defaultUserName);
			}
			else
			{
				url.append(URLEncoder.encode(username, UTF));
			}
			url.append("&creds=");
			String password = UserHelper.getCurrentPassword();
			if(password == null)
			{
				url.append(defaultPassword);
			}
			else
			{
				url.append(URLEncoder.encode(password, UTF));
			}
			assessment = ResourceHelper.httpGetStream(url.toString(), xmlFormat, -1, -1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			assessment = new ResourceHelper.HttpResponseStream();
			assessment.httpResult = e.getMessage();
		}
		return assessment;
	}

	/**
	 * Fetches form data for a report header from ReportingServices/GetFormData. reportHeaderGuid
	 * and buildTable go into the path unencoded, and XML is requested (true) because this method
	 * has no format parameter.
	 */
	public static ResourceHelper.HttpResponseStream getPrintFormData(String reportHeaderGuid, String buildTable)
	{
		ResourceHelper.HttpResponseStream retVal = null;
		try
		{
			StringBuilder url = new StringBuilder();
			//TODO Check the DB to ensure caching the data is okay with the logic checks being done in the code.
			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			url.append("ReportingServices/");
			url.append("GetFormData/");
			url.append(reportHeaderGuid).append('/').append(buildTable);
			url.append("/dbKey=");
			url.append(getDataSource());
			url.append("?user=");
			String username = UserHelper.getCurrentUsername();
			if(username == null)
			{
				url.append(defaultUserName);
			}
			else
			{
				url.append(URLEncoder.encode(username, UTF));
			}
			url.append("&creds=");
			String password = UserHelper.getCurrentPassword();
			if(password == null)
			{
				url.append(defaultPassword);
			}
			else
			{
				url.append(URLEncoder.encode(password, UTF));
			}
			retVal = ResourceHelper.httpGetStream(url.toString(), true, -1, -1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			retVal = new ResourceHelper.HttpResponseStream();
			retVal.httpResult = e.getMessage();
		}
		return retVal;
	}

	/**
	 * Fetches one reporting document by name. Only spaces are escaped, so "Daily Summary" becomes
	 * "Daily%20Summary" while other reserved characters pass through unchanged; a null name throws
	 * inside the try and comes back as httpResult.
	 */
	public static ResourceHelper.HttpResponseStream getDocumentByName(String reportName)
	{
		ResourceHelper.HttpResponseStream retVal = null;
		try
		{
			StringBuilder url = new StringBuilder();
			//TODO Check the DB to ensure caching the data is okay with the logic checks being done in the code.
			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			url.append("ReportingServices/");
			url.append("GetByName/");
			String encodedName = reportName.replaceAll(" ", "%20");
			url.append(encodedName);
			url.append("/dbKey=");
			url.append(getDataSource());
			url.append("?user=");
			String username = UserHelper.getCurrentUsername();
			if(username == null)
			{
				url.append(defaultUserName);
			}
			else
			{
				url.append(URLEncoder.encode(username, UTF));
			}
			url.append("&creds=");
			String password = UserHelper.getCurrentPassword();
			if(password == null)
			{
				url.append(defaultPassword);
			}
			else
			{
				url.append(URLEncoder.encode(password, UTF));
			}
			retVal = ResourceHelper.httpGetStream(url.toString(), true, -1, -1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			retVal = new ResourceHelper.HttpResponseStream();
			retVal.httpResult = e.getMessage();
		}
		return retVal;
	}
	
	/**
	 * Lists the reporting documents from ReportingServices/Get, always asking for XML like the two
	 * methods above.
	 */
	public static ResourceHelper.HttpResponseStream getDocumentsList()
	{
		ResourceHelper.HttpResponseStream retVal = null;
		try
		{
			StringBuilder url = new StringBuilder();
			//TODO Check the DB to ensure caching the data is okay with the logic checks being done in the code.
			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			url.append("ReportingServices/");
			url.append("Get");
			url.append("/dbKey=");
			url.append(getDataSource());
			url.append("?user=");
			String username = UserHelper.getCurrentUsername();
			if(username == null)
			{
				url.append(defaultUserName);
			}
			else
			{
				url.append(URLEncoder.encode(username, UTF));
			}
			url.append("&creds=");
			String password = UserHelper.getCurrentPassword();
			if(password == null)
			{
				url.append(defaultPassword);
			}
			else
			{
				url.append(URLEncoder.encode(password, UTF));
			}
			retVal = ResourceHelper.httpGetStream(url.toString(), true, -1, -1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			retVal = new ResourceHelper.HttpResponseStream();
			retVal.httpResult = e.getMessage();
		}
		return retVal;
	}

	/**
	 * Fetches the data set for one program, with programId as a path segment ahead of dbKey.
	 */
	public static ResourceHelper.HttpResponseStream getProgramData(int programId, boolean xmlFormat)
	{
		ResourceHelper.HttpResponseStream retVal = null;
		try
		{
			StringBuilder url = new StringBuilder();
			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			url.append("AssessmentServices/ProgramData/");
			url.append(programId);
			url.append("/dbKey=");
			url.append(getDataSource());
			url.append("?user=");
			String username = UserHelper.getCurrentUsername();
			if(username == null)
			{
				url.append(defaultUserName);
			}
			else
			{
				url.append(URLEncoder.encode(username, UTF));
			}
			url.append("&creds=");
			String password = UserHelper.getCurrentPassword();
			if(password == null)
			{
				url.append(defaultPassword);
			}
			else
			{
				url.append(URLEncoder.encode(password, UTF));
			}
			retVal = ResourceHelper.httpGetStream(url.toString(), xmlFormat, -1, -1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			retVal = new ResourceHelper.HttpResponseStream();
			retVal.httpResult = e.getMessage();
		}
		return retVal;
	}

	/**
	 * Confirms a program refresh for this device with a PUT that has no body; the path carries
	 * DeviceHelper.DeviceID, programId and the URL-encoded DeviceHelper.RDMSVersion, as in
	 * ".../ConfirmRefresh/<device>/<program>/<version>/dbKey=...". It reads the DeviceID field
	 * directly where other methods call DeviceHelper.getDeviceId().
	 */
	public static ResourceHelper.HttpResponseStream confirmRefresh(int programId, boolean xmlFormat)
	{
		ResourceHelper.HttpResponseStream resp = null;
		try
		{
			StringBuilder url = new StringBuilder();
			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			url.append("AssessmentServices/ConfirmRefresh/");
			url.append(DeviceHelper.DeviceID);
			url.append('/');
			url.append(programId);
			url.append('/');
			url.append(URLEncoder.encode(DeviceHelper.RDMSVersion, UTF));
			url.append("/dbKey=");
			url.append(getDataSource());
			url.append("?user=");
			String username = UserHelper.getCurrentUsername();
			if(username == null)
			{
				url.append(defaultUserName);
			}
			else
			{
				url.append(URLEncoder.encode(username, UTF));
			}
			url.append("&creds=");
			String password = UserHelper.getCurrentPassword();
			if(password == null)
			{
				url.append(defaultPassword);
			}
			else
			{
				url.append(URLEncoder.encode(password, UTF));
			}
			resp = ResourceHelper.httpPutStream(url.toString(), null, xmlFormat, -1, -1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			resp = new ResourceHelper.HttpResponseStream();
			resp.httpResult = e.getMessage();
		}
		return resp;
	}

	/**
	 * Uploads a report header. The DTO is wrapped in a PostAssessmentRequest, serialized without
	 * an XML declaration, cleaned by three regex passes and then posted. keepLock goes into the
	 * path as "true" or "false", and dbKey moves into the query string here.
	 */
	public static ResourceHelper.HttpResponseStream postAssessment(ReportHeaderMobileDTO dto, boolean keepLock, boolean xmlFormat)
	{
		ResourceHelper.HttpResponseStream resp = null;
		try
		{
			StringBuilder url = new StringBuilder();
			//TODO Check the DB to engure caching the data is okay with the logic checks being done in the code.
			org.simpleframework.xml.transform.Matcher matcher = new DateMatcher();
			Serializer serializer = new Persister(matcher);
			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			url.append("AssessmentServices/data/keeplock=");
			url.append(Boolean.toString(keepLock));
			url.append("?dbKey=");
			url.append(getDataSource());
			url.append("&user=");
			String username = UserHelper.getCurrentUsername();
			if(username == null)
			{
				url.append(defaultUserName);
			}
			else
			{
				url.append(URLEncoder.encode(username, UTF));
			}
			url.append("&creds=");
			String password = UserHelper.getCurrentPassword();
			if(password == null)
			{
				url.append(defaultPassword);
			}
			else
			{
				url.append(URLEncoder.encode(password, UTF));
			}
			PostAssessmentRequest req = new PostAssessmentRequest();
			req.ReportHeader = dto;
			StringWriter sw = new StringWriter();
			serializer.write(req, sw);
			String reqData = sw.toString();
			// remove class attributes
			Matcher m = S_PATTERN.matcher(reqData);
			reqData = m.replaceAll("");
			// remove OpAreaId and LocationTypeId elements holding -2147483648
			m = OP_AREA_PATTERN.matcher(reqData);
			reqData = m.replaceAll("");
			m = LOC_TYPE_PATTERN.matcher(reqData);
			reqData = m.replaceAll("");
			resp = ResourceHelper.httpPostStream(url.toString(), reqData, xmlFormat, -1, -1);
			sw.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(resp == null)
			{
				resp = new ResourceHelper.HttpResponseStream();
			}
			resp.httpResult = e.getMessage();
		}
		return resp;
	}

	/**
	 * Uploads an image in numbered chunks sized in kilobytes by the "chunkSize" preference, and
	 * reports the outcome in a map with two entries: "retVal", an empty string or an error text,
	 * and "inputstream", the last chunk's response or null. Each intermediate reply is parsed and
	 * has to carry NoError or DataAlreadyPresent, or the upload stops.
	 */
	public static HashMap<String, Object> postImagePortion(byte[] img, ReportHeaderMobileDTO hdr, String imageGuid, boolean keepLock, boolean xmlFormat)
	{
		Context ctx = CollectApp.getCollectContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		final HashMap<String, Object> hashMap = new HashMap<String, Object>(25);
		ResourceHelper.HttpResponseStream resp = null;
		int sequence = 0;
		int bytesIn = img.length;
		int chunks = 0;
		int endbytes = 0;
		int i = 0;
		int bytessent = 0;
		int x = 0;

		// The preference is read and parsed outside any try block, so a stored value that is not a
		// whole number, or no value at all, makes Integer.parseInt throw NumberFormatException
		// straight to the caller.
		String chunkMultiplierStr = settings.getString("chunkSize", "");
		int chunkMultiplier = Integer.parseInt(chunkMultiplierStr);

		int chunkSize = chunkMultiplier *1024;

		// With chunkSize "64", chunkSize is 65536 bytes: a 150000-byte image gives 150000 / 65536
		// = 2 full chunks with 150000 % 65536 = 18928 left over, so chunks becomes 3 and the last
		// chunk is 18928 bytes. An image of exactly 131072 bytes gives 2 full chunks and endbytes
		// 0.
		if (bytesIn  > chunkSize ) {
			chunks = bytesIn / (chunkMultiplier * 1024);
			endbytes = bytesIn % (chunkMultiplier * 1024);
			if (endbytes > 0 ){
				chunks++;
			}
		} else {
			// An image no larger than one chunk, including an empty one, is sent as a single
			// request holding the whole array; sequence marks this case for the size choice inside
			// the loop.
			sequence = 1;
			chunks = 1;
		}

		for ( i = 0; i < chunks; i++) {

			// Size of this pass: the remainder on the last pass when there is one, the whole image
			// in the single-chunk case, otherwise a full chunk.
			if ((endbytes>0) && (i== (chunks-1))){
				x = endbytes;
			}else if ((sequence==1)&& (chunks==1)){
				x = bytesIn;
			}else {
				x = (chunkMultiplier *1024) ; 
			}

			byte[] ba = new byte[x];

			// bytessent is the offset of the next unsent byte; it advances only after an
			// intermediate reply has been handled, so the copied slices follow each other without
			// gaps.
			System.arraycopy(img, bytessent, ba, 0, x);

			try
			{
				StringBuilder sbUri = new StringBuilder();
				//TODO Check the DB to ensure caching the data is okay with the logic checks being done in the code.
				sbUri.append(getServiceAddress());
				if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
					sbUri.append(defaultServiceVersion);
					sbUri.append('/');
				}

				sbUri.append("AssessmentServices/mediaportion/");
				sbUri.append(hdr.ProgramId);
				sbUri.append('/');
				sbUri.append(hdr.SectorId);
				sbUri.append('/');
				sbUri.append(hdr.AssessmentId);
				sbUri.append('/');
				sbUri.append(hdr.ReportHeaderGuid);
				sbUri.append("/Image/");
				sbUri.append(imageGuid);
				sbUri.append('/');
				sbUri.append(DeviceHelper.DeviceID);
				sbUri.append("/keeplock=");
				sbUri.append(Boolean.toString(keepLock));
				sbUri.append("/sequence=");
				// sequence counts from 1 and count is the total, so the 150000-byte example sends
				// sequence=1/count=3, then 2/3, then 3/3.
				sbUri.append(i+1);
				sbUri.append("/count=");
				sbUri.append(chunks);
				sbUri.append("?dbKey=");
				sbUri.append(getDataSource());
				sbUri.append("&user=");
				String username = UserHelper.getCurrentUsername();
				if(username == null)
				{
					sbUri.append(defaultUserName);
				}
				else
				{
					sbUri.append(URLEncoder.encode(username, UTF));
				}
				sbUri.append("&creds=");
				String password = UserHelper.getCurrentPassword();
				if(password == null)
				{
					sbUri.append(defaultPassword);
				}
				else
				{
					sbUri.append(URLEncoder.encode(password, UTF));
				}

				resp = ResourceHelper.httpPostStream(sbUri.toString(), ba, xmlFormat, -1, -1);

				// The last chunk's response is handed back to the caller.
				if(chunks == 1  || (i==chunks -1)){
					// retVal is empty here even if the final reply reports an error; the caller
					// learns the outcome by reading the returned stream and closing it.
					hashMap.put("retVal", "");
					hashMap.put("inputstream", resp);
					break;
				}else {
					org.simpleframework.xml.transform.Matcher matcher = new DateMatcher();
					Serializer serializer = new Persister(matcher);

					// An intermediate chunk with no reply stream ends the upload with an empty
					// retVal and a null inputstream; that response's httpResult is not copied into
					// the map.
					if(resp.httpStream == null) {
						hashMap.put("retVal", "");
						hashMap.put("inputstream", null);
						break;
					}

					final Class<PostAssessmentMediaPortionResponse> c = PostAssessmentMediaPortionResponse.class;
					try {
						PostAssessmentMediaPortionResponse imgResp = serializer.read(c, resp.httpStream, false);
						if(imgResp != null)
						{
							// DataAlreadyPresent counts as success, so a chunk the server already
							// holds does not stop the loop.
							boolean bRetImg = imgResp.ErrorCode == EGRTErrorCode.NoError || imgResp.ErrorCode == EGRTErrorCode.DataAlreadyPresent;
							Log.v("WebServiceHelper", "postImagePortion - ErrCode=" + imgResp.ErrorCode + " FaultMessage=" + imgResp.FaultMessage);
							if(!bRetImg) {
								hashMap.put("retVal", imgResp.FaultMessage);
								hashMap.put("inputstream", null);
								break;
							}
							// The accepted reply's stream is closed and cleared before the next
							// request replaces resp.
							resp.httpStream.close();
							resp.httpStream = null;
						}
						bytessent += x ;
					} catch(Exception e) {
						// Parse failures become user-facing text when checkExpectedException
						// recognises them, otherwise the exception's toString, and the upload
						// stops.
						String ex = checkExpectedException(e); 
						if(ex != null) {
							hashMap.put("retVal", ex);
						} else {
							hashMap.put("retVal", e.toString());
						}
						hashMap.put("inputstream", null);
						break;
					}

				}

			}
			catch(Exception e)
			{
				// Failures while building the URL or sending the chunk are reported the same way
				// as parse failures.
				e.printStackTrace();
				String ex = checkExpectedException(e); 
				if(ex != null) {
					hashMap.put("retVal", ex);
				} else {
					hashMap.put("retVal", e.toString());
				}
				hashMap.put("inputstream", null);
				break;
			}
		}
		return hashMap;
	}

	/**
	 * Uses the same chunking as postImagePortion, but intermediate responses are not inspected.
	 * Each request replaces resp, so the last chunk's response is returned; a chunk that gets no
	 * answer ends the upload with its error.
	 */
	public static ResourceHelper.HttpResponseStream postAnswerMediaPortion(byte[] img, ReportHeaderMobileDTO hdr, int questionId, String imageGuid, boolean keepLock, boolean xmlFormat)
	{
		Context ctx = CollectApp.getCollectContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);


		ResourceHelper.HttpResponseStream resp = null;
		int sequence = 0;
		int bytesIn = img.length;
		int chunks = 0;
		int endbytes = 0;
		int i = 0;
		int bytessent = 0;
		int x = 0;

		String chunkMultiplierStr = settings.getString("chunkSize", "");
		int chunkMultiplier = Integer.parseInt(chunkMultiplierStr);

		int chunkSize = chunkMultiplier *1024;

		// Same arithmetic as postImagePortion: with chunkSize "64", a 70000-byte image goes as
		// 65536 and then 4464 bytes, with count=2 on both requests.
		if (bytesIn  > chunkSize ) {
			chunks = bytesIn / (chunkMultiplier * 1024);
			endbytes = bytesIn % (chunkMultiplier * 1024);
			if (endbytes > 0 ){
				chunks++;
			}
		} else {
			sequence = 1;
			chunks = 1;
		}

		for ( i = 0; i < chunks; i++) {

			if ((endbytes>0) && (i== (chunks-1))){
				x = endbytes;
			}else if ((sequence==1)&& (chunks==1)){
				x = bytesIn;
			}else {
				x = (chunkMultiplier *1024) ; 
			}

			byte[] ba = new byte[x];

			System.arraycopy(img, bytessent, ba, 0, x);

			try
			{
				StringBuilder sbUri = new StringBuilder();
				//TODO Check the DB to ensure caching the data is okay with the logic checks being done in the code.
				sbUri.append(getServiceAddress());
				if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
					sbUri.append(defaultServiceVersion);
					sbUri.append('/');
				}

				// The path differs from postImagePortion only by the answermediaportion service
				// and the questionId segment between AssessmentId and ReportHeaderGuid.
				sbUri.append("AssessmentServices/answermediaportion/");
				sbUri.append(hdr.ProgramId);
				sbUri.append('/');
				sbUri.append(hdr.SectorId);
				sbUri.append('/');
				sbUri.append(hdr.AssessmentId);
				sbUri.append('/');
				sbUri.append(questionId);
				sbUri.append('/');
				sbUri.append(hdr.ReportHeaderGuid);
				sbUri.append("/Image/");
				sbUri.append(imageGuid);
				sbUri.append('/');
				sbUri.append(DeviceHelper.DeviceID);
				sbUri.append("/keeplock=");
				sbUri.append(Boolean.toString(keepLock));
				sbUri.append("/sequence=");
				sbUri.append(i+1);
				sbUri.append("/count=");
				sbUri.append(chunks);
				sbUri.append("?dbKey=");
				sbUri.append(getDataSource());
				sbUri.append("&user=");
				String username = UserHelper.getCurrentUsername();
				if(username == null)
				{
					sbUri.append(defaultUserName);
				}
				else
				{
					sbUri.append(URLEncoder.encode(username, UTF));
				}
				sbUri.append("&creds=");
				String password = UserHelper.getCurrentPassword();
				if(password == null)
				{
					sbUri.append(defaultPassword);
				}
				else
				{
					sbUri.append(URLEncoder.encode(password, UTF));
				}
				resp = ResourceHelper.httpPostStream(sbUri.toString(), ba, xmlFormat, -1, -1);
				if (resp.httpStream == null) {
					break;
				}
				bytessent += x;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// An exception here can follow an earlier chunk's success, so resp may be that
				// earlier response; its open stream is released and cleared so the caller sees
				// only httpResult holding the message.
				if(resp == null)
				{
					resp = new ResourceHelper.HttpResponseStream();
				}
				else if(resp.httpStream != null)
				{
					releaseStream(resp.httpStream);
					resp.httpStream = null;
				}
				resp.httpResult = e.getMessage();
				break;
			}
		}
		return resp;
	}

	/**
	 * Downloads a full image and writes it to the cache file "<mediaGuid>.jpg" for repHdrGuid,
	 * which picks the cache location and is not sent. Returns an empty string on success,
	 * otherwise the no-connection text, the HTTP result text or the exception message.
	 */
	public static String getImage(String repHdrGuid, String mediaGuid, boolean xmlFormat)
	{
		String resp = "";
		try
		{

			// Checks for any connected network first, so no request is made offline; the localized
			// error string is returned in place of a response.
			if(!isNetworkAvailable()) {
				Resources res = CollectApp.getCollectResources();
				resp = res.getString(R.string.error_no_connection);
				return resp;
			}

			StringBuilder url = new StringBuilder();
			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			url.append("AssessmentServices/image/");
			url.append(mediaGuid);
			url.append("/dbKey=");
			url.append(getDataSource());
			url.append("?user=");
			String username = UserHelper.getCurrentUsername();
			if(username == null)
			{
				url.append(defaultUserName);
			}
			else
			{
				url.append(URLEncoder.encode(username, UTF));
			}
			url.append("&creds=");
			String password = UserHelper.getCurrentPassword();
			if(password == null)
			{
				url.append(defaultPassword);
			}
			else
			{
				url.append(URLEncoder.encode(password, UTF));
			}
			ResourceHelper.HttpResponseStream respStream = ResourceHelper.httpGetStream(url.toString(), xmlFormat, -1, -1);
			// A null stream means the request failed, so its httpResult is returned and no file is
			// written, leaving any earlier cached copy as it was.
			if(respStream.httpStream != null)
			{
				// Save this guy to the cached image storage
				// Consume the stream contents and write to cache.
				File imagefile = FileUtils.getImageFile(mediaGuid + ".jpg", repHdrGuid);
				// false opens the file for overwriting, replacing an earlier cached copy.
				FileOutputStream fos = new FileOutputStream(imagefile, false);
				BufferedOutputStream os = new BufferedOutputStream(fos);
				byte[] buffer = new byte[1024];
				int byteRead = 0;
				// Copies in 1024-byte blocks until read returns -1, flushing after each block.
				while((byteRead = respStream.httpStream.read(buffer)) != -1)
				{
					os.write(buffer, 0, byteRead);
					os.flush();
				}
				os.close();
				fos.close();
				respStream.httpStream.close();
			}
			else
			{
				resp = respStream.httpResult;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			resp = e.getMessage();
		}
		return resp;
	}

	/**
	 * Downloads a resized image from a URL such as
	 * ".../image/<mediaGuid>/120x90/preserveaspect=true?dbKey=..." and stores it under the
	 * thumbnail name FileUtils derives from the full image's cache path; the return value follows
	 * the same rules as getImage.
	 */
	public static String getThumbnail(String repHdrGuid, String mediaGuid, int imageWidth, int imageHeight, boolean preserveAspect, boolean xmlFormat)
	{
		String resp = "";
		try
		{
			if(!isNetworkAvailable()) {
				Resources res = CollectApp.getCollectResources();
				resp = res.getString(R.string.error_no_connection);
				return resp;
			}

			StringBuilder url = new StringBuilder();
			//TODO Check the DB to ensure caching the data is okay with the logic checks being done in the code.
			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			url.append("AssessmentServices/image/");
			url.append(mediaGuid);
			url.append('/');
			url.append(imageWidth);
			url.append('x');
			url.append(imageHeight);
			url.append("/preserveaspect=");
			url.append(preserveAspect);
			url.append("?dbKey=");
			url.append(getDataSource());
			url.append("&user=");
			String username = UserHelper.getCurrentUsername();
			if(username == null)
			{
				url.append(defaultUserName);
			}
			else
			{
				url.append(URLEncoder.encode(username, UTF));
			}
			url.append("&creds=");
			String password = UserHelper.getCurrentPassword();
			if(password == null)
			{
				url.append(defaultPassword);
			}
			else
			{
				url.append(URLEncoder.encode(password, UTF));
			}
			ResourceHelper.HttpResponseStream respStream = ResourceHelper.httpGetStream(url.toString(), xmlFormat, -1, -1);
			if(respStream.httpStream != null)
			{
				// Save this guy to the cached image storage
				// Consume the stream contents and write to cache.
				File imageFile = FileUtils.getImageFile(mediaGuid + ".jpg", repHdrGuid);
				// When FileUtils gives no image file, nothing is written and the empty success
				// string is still returned.
				if(imageFile != null)
				{
					String thumbnailFileName = FileUtils.getThumbnailFilename(imageFile.getAbsolutePath());
					File thumbnailFile = new File(thumbnailFileName);
					FileOutputStream fos = new FileOutputStream(thumbnailFile, false);
					BufferedOutputStream os = new BufferedOutputStream(fos);
					byte[] buffer = new byte[1024];
					int byteRead = 0;
					while((byteRead = respStream.httpStream.read(buffer)) != -1)
					{
						os.write(buffer, 0, byteRead);
						os.flush();
					}
					os.close();
					fos.close();
					respStream.httpStream.close();
			  }
			}
			else
			{
				resp = respStream.httpResult;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			resp = e.getMessage();
		}
		return resp;
	}

	/**
	 * Posts a serialized FilterTableRequest, without an XML declaration, either to
	 * QueryServices/FilterByQuestion or to the ReportHeader FilterTable endpoint, chosen by
	 * byQuestion; with byQuestion false it matches filterTable called with "ReportHeader".
	 */
	public static ResourceHelper.HttpResponseStream filterAssessment(FilterTableRequest inReq, boolean xmlFormat, boolean byQuestion)
	{
		ResourceHelper.HttpResponseStream resp = null;
		try
		{
			StringBuilder url = new StringBuilder();
			org.simpleframework.xml.transform.Matcher matcher = new DateMatcher();
			Serializer serializer = new Persister(matcher);
			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			if(byQuestion == true) {
				url.append("QueryServices/FilterByQuestion/dbKey=");
			} else {
				url.append("QueryServices/FilterTable/ReportHeader/dbKey=");
			}
			url.append(getDataSource());
			url.append("?user=");
			String username = UserHelper.getCurrentUsername();
			if(username == null)
			{
				url.append(defaultUserName);
			}
			else
			{
				url.append(URLEncoder.encode(username, UTF));
			}
			url.append("&creds=");
			String password = UserHelper.getCurrentPassword();
			if(password == null)
			{
				url.append(defaultPassword);
			}
			else
			{
				url.append(URLEncoder.encode(password, UTF));
			}
			StringWriter sw = new StringWriter();
			serializer.write(inReq, sw);
			String reqData = sw.toString();
			resp = ResourceHelper.httpPostStream(url.toString(), reqData, xmlFormat, -1, -1);
			sw.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(resp == null)
			{
				resp = new ResourceHelper.HttpResponseStream();
			}
			resp.httpResult = e.getMessage();
		}
		return resp;
	}

	/**
	 * Posts a serialized FilterTableRequest against the named table at
	 * ".../QueryServices/FilterTable/<table>/dbKey=...".
	 */
	public static ResourceHelper.HttpResponseStream filterTable(String tableName, FilterTableRequest inReq, boolean xmlFormat)
	{
		ResourceHelper.HttpResponseStream resp = null;
		try
		{
			StringBuilder url = new StringBuilder();
			org.simpleframework.xml.transform.Matcher matcher = new DateMatcher();
			Serializer serializer = new Persister(matcher);
			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			url.append("QueryServices/FilterTable/");
			// tableName goes into the path as given, without encoding.
			url.append(tableName);
			url.append("/dbKey=");
			url.append(getDataSource());
			url.append("?user=");
			String username = UserHelper.getCurrentUsername();
			if(username == null)
			{
				url.append(defaultUserName);
			}
			else
			{
				url.append(URLEncoder.encode(username, UTF));
			}
			url.append("&creds=");
			String password = UserHelper.getCurrentPassword();
			if(password == null)
			{
				url.append(defaultPassword);
			}
			else
			{
				url.append(URLEncoder.encode(password, UTF));
			}
			StringWriter sw = new StringWriter();
			serializer.write(inReq, sw);
			String reqData = sw.toString();
			resp = ResourceHelper.httpPostStream(url.toString(), reqData, xmlFormat, -1, -1);
			sw.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(resp == null)
			{
				resp = new ResourceHelper.HttpResponseStream();
			}
			resp.httpResult = e.getMessage();
		}
		return resp;
	}

	/**
	 * Fetches one assessment by report header GUID. lockAsmnt is sent as lock=true or lock=false
	 * in the path, and the device id and dbKey go in the query string.
	 */
	public static ResourceHelper.HttpResponseStream getAssessment(String reportHdrGuid, boolean lockAsmnt, boolean xmlFormat)
	{
		ResourceHelper.HttpResponseStream retVal = null;
		try
		{
			StringBuilder url = new StringBuilder();
			//TODO Check the DB to ensure caching the data is okay with the logic checks being done in the code.
			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			url.append("AssessmentServices/Get/");
			url.append(reportHdrGuid);
			url.append("/lock=");
			url.append(Boolean.toString(lockAsmnt).toLowerCase());
			url.append("?device=");
			url.append(DeviceHelper.getDeviceId());
			url.append("&dbKey=");
			url.append(getDataSource());
			url.append("&user=");
			String username = UserHelper.getCurrentUsername();
			if(username == null)
			{
				url.append(defaultUserName);
			}
			else
			{
				url.append(URLEncoder.encode(username, UTF));
			}
			url.append("&creds=");
			String password = UserHelper.getCurrentPassword();
			if(password == null)
			{
				url.append(defaultPassword);
			}
			else
			{
				url.append(URLEncoder.encode(password, UTF));
			}
			retVal = ResourceHelper.httpGetStream(url.toString(), xmlFormat, -1, -1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			retVal = new ResourceHelper.HttpResponseStream();
			retVal.httpResult = e.getMessage();
		}
		return retVal;
	}

	/**
	 * Releases the lock on an assessment for this device with a PUT that has no body; here the
	 * device id is a path segment written as "/device=<id>" and dbKey moves to the query.
	 */
	public static ResourceHelper.HttpResponseStream undoCheckoutAssessment(String reportHdrGuid, boolean xmlFormat)
	{
		ResourceHelper.HttpResponseStream resp = null;
		try
		{
			StringBuilder url = new StringBuilder();
			//TODO Check the DB to ensure caching the data is okay with the logic checks being done in the code.
			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			url.append("AssessmentServices/ReleaseLock/");
			url.append(reportHdrGuid);
			url.append("/device=");
			url.append(DeviceHelper.getDeviceId());
			url.append("?dbKey=");
			url.append(getDataSource());
			url.append("&user=");
			String username = UserHelper.getCurrentUsername();
			if(username == null)
			{
				url.append(defaultUserName);
			}
			else
			{
				url.append(URLEncoder.encode(username, UTF));
			}
			url.append("&creds=");
			String password = UserHelper.getCurrentPassword();
			if(password == null)
			{
				url.append(defaultPassword);
			}
			else
			{
				url.append(URLEncoder.encode(password, UTF));
			}
			resp = ResourceHelper.httpPutStream(url.toString(), null, xmlFormat, -1, -1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			resp = new ResourceHelper.HttpResponseStream();
			resp.httpResult = e.getMessage();
		}
		return resp;
	}

	/**
	 * Fetches the slot bindings for an assessment id, with the same URL layout as getSectors.
	 */
	public static ResourceHelper.HttpResponseStream getSlotBindings(int asmntId, boolean xmlFormat)
	{
		ResourceHelper.HttpResponseStream resp = null;
		try
		{
			StringBuilder url = new StringBuilder();
			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			url.append("AssessmentServices/SlotBindings/");
			url.append(asmntId);
			url.append("/dbKey=");
			url.append(getDataSource());
			url.append("?user=");
			String username = UserHelper.getCurrentUsername();
			if(username == null)
			{
				url.append(defaultUserName);
			}
			else
			{
				url.append(URLEncoder.encode(username, UTF));
			}
			url.append("&creds=");
			String password = UserHelper.getCurrentPassword();
			if(password == null)
			{
				url.append(defaultPassword);
			}
			else
			{
				url.append(URLEncoder.encode(password, UTF));
			}
			resp = ResourceHelper.httpGetStream(url.toString(), xmlFormat, -1, -1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			resp = new ResourceHelper.HttpResponseStream();
			resp.httpResult = e.getMessage();
		}
		return resp;
	}

	/**
	 * Fetches the question names for an assessment id, with the same URL layout as getSectors.
	 */
	public static ResourceHelper.HttpResponseStream getQuestNames(int asmntId, boolean xmlFormat)
	{
		ResourceHelper.HttpResponseStream resp = null;
		try
		{
			StringBuilder url = new StringBuilder();
			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			url.append("AssessmentServices/QuestionNames/");
			url.append(asmntId);
			url.append("/dbKey=");
			url.append(getDataSource());
			url.append("?user=");
			String username = UserHelper.getCurrentUsername();
			if(username == null)
			{
				url.append(defaultUserName);
			}
			else
			{
				url.append(URLEncoder.encode(username, UTF));
			}
			url.append("&creds=");
			String password = UserHelper.getCurrentPassword();
			if(password == null)
			{
				url.append(defaultPassword);
			}
			else
			{
				url.append(URLEncoder.encode(password, UTF));
			}
			resp = ResourceHelper.httpGetStream(url.toString(), xmlFormat, -1, -1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			resp = new ResourceHelper.HttpResponseStream();
			resp.httpResult = e.getMessage();
		}
		return resp;
	}

	/**
	 * Fetches the extended reference tables; updateSlotInfo calls this with true and parses the
	 * reply into the slot tables.
	 */
	public static ResourceHelper.HttpResponseStream getExtendedRefTables(boolean xmlFormat)
	{
		ResourceHelper.HttpResponseStream resp = null;
		try
		{
			StringBuilder url = new StringBuilder();
			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			url.append("AssessmentServices/ExtendedReferenceTables/dbKey=");
			url.append(getDataSource());
			url.append("?user=");
			String username = UserHelper.getCurrentUsername();
			if(username == null)
			{
				url.append(defaultUserName);
			}
			else
			{
				url.append(URLEncoder.encode(username, UTF));
			}
			url.append("&creds=");
			String password = UserHelper.getCurrentPassword();
			if(password == null)
			{
				url.append(defaultPassword);
			}
			else
			{
				url.append(URLEncoder.encode(password, UTF));
			}
			resp = ResourceHelper.httpGetStream(url.toString(), xmlFormat, -1, -1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			resp = new ResourceHelper.HttpResponseStream();
			resp.httpResult = e.getMessage();
		}
		return resp;
	}

	/**
	 * Posts the serialized SendAlertRequest to NotificationServices/Alert.
	 */
	public static ResourceHelper.HttpResponseStream postNormalPriorityAlert(SendAlertRequest alertReq, boolean xmlFormat)
	{
		ResourceHelper.HttpResponseStream resp = null;
		try
		{
			StringBuilder url = new StringBuilder();
			org.simpleframework.xml.transform.Matcher matcher = new DateMatcher();
			Serializer serializer = new Persister(matcher);
			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			url.append("NotificationServices/Alert/dbKey=");
			url.append(getDataSource());
			url.append("?user=");
			String username = UserHelper.getCurrentUsername();
			if(username == null)
			{
				url.append(defaultUserName);
			}
			else
			{
				url.append(URLEncoder.encode(username, UTF));
			}
			url.append("&creds=");
			String password = UserHelper.getCurrentPassword();
			if(password == null)
			{
				url.append(defaultPassword);
			}
			else
			{
				url.append(URLEncoder.encode(password, UTF));
			}
			StringWriter sw = new StringWriter();
			serializer.write(alertReq, sw);
			String reqData = sw.toString();
			resp = ResourceHelper.httpPostStream(url.toString(), reqData, xmlFormat, -1, -1);
			sw.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(resp == null)
			{
				resp = new ResourceHelper.HttpResponseStream();
			}
			resp.httpResult = e.getMessage();
		}
		return resp;
	}

	/**
	 * Posts the serialized PostMessageRequest to NotificationServices/Message; unlike
	 * postNormalPriorityAlert, any exception always yields a fresh response object.
	 */
	public static ResourceHelper.HttpResponseStream postMessage(PostMessageRequest postReq, boolean xmlFormat)
	{
		ResourceHelper.HttpResponseStream resp = null;
		try
		{
			StringBuilder url = new StringBuilder();
			org.simpleframework.xml.transform.Matcher matcher = new DateMatcher();
			Serializer serializer = new Persister(matcher);
			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			url.append("NotificationServices/Message/dbKey=");
			url.append(getDataSource());
			url.append("?user=");
			String username = UserHelper.getCurrentUsername();
			if(username == null)
			{
				url.append(defaultUserName);
			}
			else
			{
				url.append(URLEncoder.encode(username, UTF));
			}
			url.append("&creds=");
			String password = UserHelper.getCurrentPassword();
			if(password == null)
			{
				url.append(defaultPassword);
			}
			else
			{
				url.append(URLEncoder.encode(password, UTF));
			}
			StringWriter sw = new StringWriter();
			serializer.write(postReq, sw);
			String reqData = sw.toString();
			resp = ResourceHelper.httpPostStream(url.toString(), reqData, xmlFormat, -1, -1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			resp = new ResourceHelper.HttpResponseStream();
			resp.httpResult = e.getMessage();
		}
		return resp;
	}

	/**
	 * Marks a message as read for this device with a PUT that has no body, to
	 * ".../MessageRead/<device>/<mesId>/1/dbKey=...", where the "1" segment is fixed.
	 */
	public static ResourceHelper.HttpResponseStream readMessageWithId(boolean xmlFormat, String mesId)
	{
		ResourceHelper.HttpResponseStream resp = null;
		try
		{
			StringBuilder url = new StringBuilder();
			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			url.append("NotificationServices/MessageRead/");
			url.append(DeviceHelper.getDeviceId()).append('/');
			url.append(mesId).append("/1/dbKey=");
			url.append(getDataSource());
			url.append("?user=");
			String username = UserHelper.getCurrentUsername();
			if(username == null)
			{
				url.append(defaultUserName);
			}
			else
			{
				url.append(URLEncoder.encode(username, UTF));
			}
			url.append("&creds=");
			String password = UserHelper.getCurrentPassword();
			if(password == null)
			{
				url.append(defaultPassword);
			}
			else
			{
				url.append(URLEncoder.encode(password, UTF));
			}
			resp = ResourceHelper.httpPutStream(url.toString(), null, xmlFormat, -1, -1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			resp = new ResourceHelper.HttpResponseStream();
			resp.httpResult = e.getMessage();
		}
		return resp;
	}

	/**
	 * Polls the notification service for this device and records the results in preferences:
	 * syncLastRequest before the request, syncTimeouts raised by one when no stream comes back and
	 * reset when one does, then syncLastResponse and the counts of pending assessments and user
	 * messages. Returns what ReportHelper.getPendingAssessments gives for the parsed reply, or
	 * false when there is no reply or any exception occurs.
	 */
	public static boolean getNotification()
	{
		if(gettingNotifications)
		{
			// DO NOT post notifications if we are currently processing one.
			return false;
		}
		// Set before any work; the early return and the catch below both clear it, so a call made
		// while a poll is running returns false at once.
		gettingNotifications = true;

		boolean retVal = false;
		try
		{
			StringBuilder url = new StringBuilder();
			org.simpleframework.xml.transform.Matcher matcher = new DateMatcher();
			Serializer serializer = new Persister(matcher);
			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			url.append("NotificationServices/NotificationInfo/");
			url.append(DeviceHelper.getDeviceId());
			url.append("/dbKey=");
			url.append(getDataSource());
			url.append("?user=");
			String username = UserHelper.getCurrentUsername();
			if(username == null)
			{
				url.append(defaultUserName);
			}
			else
			{
				url.append(URLEncoder.encode(username, UTF));
			}
			url.append("&creds=");
			String password = UserHelper.getCurrentPassword();
			if(password == null)
			{
				url.append(defaultPassword);
			}
			else
			{
				url.append(URLEncoder.encode(password, UTF));
			}
			Date requestTime = new Date();
			Context ctx = CollectApp.getCollectContext();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor editor = prefs.edit();
			// The timestamp pattern gives the day name, month name, day of month, year, "@" and a
			// 24-hour time, in the device's locale and time zone.
			SimpleDateFormat destFormat = new SimpleDateFormat("EEE MMM dd, yyyy @ HH:mm:ss", Locale.getDefault());
			destFormat.setTimeZone(TimeZone.getDefault());
			editor.putString("syncLastRequest", destFormat.format(requestTime));
			editor.commit();
			// Asks for XML because the reply is parsed with the serializer below.
			ResourceHelper.HttpResponseStream resp = ResourceHelper.httpGetStream(url.toString(), true, -1, -1);
			if(resp.httpStream == null)
			{
				// Counts polls in a row that got no stream; the first poll that gets one sets the
				// counter back to 0.
				int numTimeouts = prefs.getInt("syncTimeouts",  0);
				editor.putInt("syncTimeouts", numTimeouts + 1);
				editor.commit();
				retVal = false;
				gettingNotifications = false;
				return retVal;
			}
			// The counter is reset and syncLastResponse saved before parsing, so a poll whose
			// reply fails to parse still counts as answered.
			editor.putInt("syncTimeouts", 0);
			Date responseTime = new Date();
			editor.putString("syncLastResponse", destFormat.format(responseTime));
			editor.commit();
			// Strict read (true), unlike updateSlotInfo, so an element NotificationInfoResponse
			// does not map makes the read throw and the catch returns false.
			NotificationInfoResponse nobject = serializer.read(NotificationInfoResponse.class, resp.httpStream, true);
			// A null PendingAssessments or UserMessages list makes size() throw, which the catch
			// turns into false after the response time is already saved.
			editor.putInt("syncAssessments", nobject.PendingAssessments.size());
			editor.putInt("syncMessages", nobject.UserMessages.size());
			editor.commit();
			retVal = ReportHelper.getPendingAssessments(nobject);
			gettingNotifications = false;
		}
		catch(Exception e)
		{
			// Exceptions are neither logged nor reported; only the guard is cleared and false is
			// returned.
			gettingNotifications = false;				
		}

		return retVal;
	}

	/**
	 * Fetches one message by GUID for this device, with the device id and msgGuid as path segments
	 * ahead of dbKey.
	 */
	public static ResourceHelper.HttpResponseStream getMessage(String msgGuid, boolean xmlFormat)
	{
		ResourceHelper.HttpResponseStream resp = null;
		try
		{
			StringBuilder url = new StringBuilder();
			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			url.append("NotificationServices/Message/");
			url.append(DeviceHelper.getDeviceId());
			url.append('/');
			url.append(msgGuid);
			url.append("/dbKey=");
			url.append(getDataSource());
			url.append("?user=");
			String username = UserHelper.getCurrentUsername();
			if(username == null)
			{
				url.append(defaultUserName);
			}
			else
			{
				url.append(URLEncoder.encode(username, UTF));
			}
			url.append("&creds=");
			String password = UserHelper.getCurrentPassword();
			if(password == null)
			{
				url.append(defaultPassword);
			}
			else
			{
				url.append(URLEncoder.encode(password, UTF));
			}
			resp = ResourceHelper.httpGetStream(url.toString(), xmlFormat, -1, -1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			resp = new ResourceHelper.HttpResponseStream();
			resp.httpResult = e.getMessage();
		}
		return resp;
	}

	/**
	 * Reads the whole stream as text and closes it. Each line gets '\n' appended, so "a\r\nb"
	 * becomes "a\nb\n". A body starting with "Endpoint not found" is replaced by the localized web
	 * service error string.
	 */
	public static String convertStreamToString(InputStream is)
	{
		// Rewind the stream, read it line by line and close it afterwards.
		try
		{
			// reset rewinds only a stream that supports mark and has been marked; on any other
			// stream the IOException is printed and reading starts from the current position.
			is.reset();
		}
		catch(IOException e1)
		{
			e1.printStackTrace();
		}
		// InputStreamReader here decodes with the platform default charset, using an 8 KB buffer.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8 * 1024);
		StringBuilder sb = new StringBuilder();
		String line = null;
		try
		{
			while((line = reader.readLine()) != null)
			{
				sb.append(line).append('\n');
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				is.close();
				reader.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		String retVal = sb.toString();
		if(retVal.startsWith("Endpoint not found")) {
			Resources res = CollectApp.getCollectResources();
			retVal = res.getString(R.string.error_webservice_error);
		}
		return retVal;
	}

	/**
	 * Closes the given stream and then disconnects the HTTPS connection ResourceHelper holds for
	 * this thread. That is nulled afterwards, so a second call does nothing beyond closing the
	 * stream.
	 */
	public static void releaseStream(InputStream is)
	{
		// Only IOException is caught; any other exception from close or disconnect reaches the
		// caller.
		try
		{
			if(is != null)
			{
				is.close();
			}
			if(ResourceHelper.httpsURLConnection.get() != null)
			{
				ResourceHelper.httpsURLConnection.get().disconnect();
				ResourceHelper.httpsURLConnection.set(null);
			}
		}
		catch(IOException e)
		{
			// ignore
		}
	}
	
	/**
	 * Fetches registration data for the named device. A non-null password argument replaces
	 * UserHelper's password for this request only, while the user name always comes from
	 * UserHelper or the default.
	 */
	public static ResourceHelper.HttpResponseStream getDeviceInfo(String deviceName, String password, boolean xmlFormat)
	{
		ResourceHelper.HttpResponseStream resp = null;
		try
		{
			StringBuilder url = new StringBuilder();
			url.append(getServiceAddress());
			if (defaultServiceVersion != null && !defaultServiceVersion.isEmpty()) {
				url.append(defaultServiceVersion);
				url.append('/');
			}
			url.append("AssessmentServices/DeviceRegistration/");
			// deviceName goes into the path unencoded.
			url.append(deviceName);
			url.append("/dbKey=");
			url.append(getDataSource());
			url.append("?user=");
			String username = UserHelper.getCurrentUsername();
			if(username == null)
			{
				url.append(defaultUserName);
			}
			else
			{
				url.append(URLEncoder.encode(username, UTF));
			}
			url.append("&creds=");
			String pwd = (password != null) ? password : UserHelper.getCurrentPassword();
			if(pwd == null)
			{
				url.append(defaultPassword);
			}
			else
			{
				url.append(URLEncoder.encode(pwd, UTF));
			}
			resp = ResourceHelper.httpGetStream(url.toString(), xmlFormat, -1, -1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			resp = new ResourceHelper.HttpResponseStream();
			resp.httpResult = e.getMessage();
		}
		return resp;
	}

	/**
	 * Maps a network exception to display text: socket errors and timeouts to the server timeout
	 * string, an unknown host to its own string, and malformed URL, client protocol and other IO
	 * errors to their own message. Returns null for anything else, which the upload methods take
	 * as the cue to use toString instead.
	 */
	public static String checkExpectedException(Exception e) {
		String retVal = null;

		// An XmlPullParserException wrapping another exception is unwrapped and its cause is
		// classified, so a socket error raised while parsing still maps to the timeout text.
		if(e instanceof XmlPullParserException) {
			XmlPullParserException ex = (XmlPullParserException)e;
			if(ex.getDetail() instanceof Exception) {
				Exception xmlExcept = (Exception)ex.getDetail();
				return checkExpectedException(xmlExcept);
			}
		}

		final Context context = CollectApp.getCollectContext();
		// MalformedURLException, SocketException, SocketTimeoutException, UnknownHostException and
		// ClientProtocolException are all IOExceptions, so the general IOException branch must
		// stay last or it would match them first.
		if (e instanceof MalformedURLException) {
			e.printStackTrace();
			retVal = e.getMessage();
		} else if (e instanceof SocketException) {
			e.printStackTrace();
			retVal = context.getString(R.string.error_server_xout);
		} else if(e instanceof SocketTimeoutException) {
			e.printStackTrace();
			retVal = context.getString(R.string.error_server_xout);
		} else if (e instanceof ClientProtocolException) {
			e.printStackTrace();
			retVal = e.getMessage();
		} else if(e instanceof UnknownHostException) {
			e.printStackTrace();
			retVal = context.getString(R.string.error_unknown_host);
		} else if(e instanceof IOException) {
			e.printStackTrace();
			retVal = e.getMessage();
		}

		return retVal;
	}

	/**
	 * Delegates to CollectApp; setDataSource uses it to keep the slot table refresh off the UI
	 * thread.
	 */
	private static boolean isUIThread()
	{
		return CollectApp.isUIThread();
	}
}
