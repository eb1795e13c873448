/*
 * Keeps the signed-in user's name and encrypted password in the default shared preferences, and
 * maps each known user name to a DatabaseUser built from the app's database files whose names
 * start with db--. Most per-user calls read the current name from preferences, look it up in that
 * lazily built map, and open the user or program database through it. syncUsers and getUserId send
 * a table-filter request to the web service and parse the XML reply with Simple XML. syncUsers
 * then writes the user rows into the current user's database and into shared id/name maps. A
 * second pair of maps, one keyed by name and one by id, holds UserItem records read from account--
 * files.
 */
package com.vellevan.collectlibrary.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.controls.LookupItem;
import com.vellevan.collectlibrary.requests.EGRTErrorCode;
import com.vellevan.collectlibrary.requests.FilterTableRequest;
import com.vellevan.collectlibrary.requests.FilterTableResponse;
import com.vellevan.rdmscollect.objects.RemoteUserDTO;
import com.vellevan.rdmscollect.objects.ReportHeaderMobileDTO;
import com.vellevan.rdmscollect.storage.RemoteUserMobileDTOStorage;
import com.vellevan.rdmscollect.storage.ReportHeaderMobileDTOStorage;
import com.vellevan.rdmscollect.utils.DateMatcher;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;

public class UserHelper {

	/**
	 * _usersByName and _usersById index the same UserItem objects; addUser fills both, and
	 * prepareUserList creates or empties both together.
	 */
	private static Map<String, UserItem> _usersByName;
	private static Map<Integer, UserItem> _usersById;
	/**
	 * Keyed by user name; filled lazily by initUserDB through getUsersInDB, and set back to null
	 * by clearUserDB so that the next access rescans the database list.
	 */
	private static Map<String, DatabaseUser> _usersInDB;

	/**
	 * On first use this only creates empty maps through prepareUserList; entries appear only
	 * through addUser, updateUser or loadUsers.
	 */
	private static Map<String, UserItem> getUsersByName()
	{
		if(_usersByName == null)
		{
			Log.v("UserHelper", "getUsersInDB(): _usersByName is NULL, initializing.");
			prepareUserList();
		}

		return _usersByName;
	}
	
	private static Map<Integer, UserItem> getUsersById()
	{
		if(_usersById == null)
		{
			Log.v("UserHelper", "getUsersInDB(): _usersById is NULL, initializing.");
			prepareUserList();
		}
		
		return _usersById;
	}
	
	/**
	 * True only when the stored device name equals the lower-cased current user name, an
	 * underscore and the stored registration id; for example, user smith with id abc must match
	 * smith_abc. Any missing value gives false.
	 */
	public static boolean isDeviceNameSetForCurrentUser()
	{
		boolean result = false;
		
		String username = getCurrentUsername();		
		if (username != null)
		{
			username = username.toLowerCase();
		
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CollectApp.getCollectContext());
			String registrationId = prefs.getString("registration_id", null);
		
			if (registrationId != null)
			{
				StringBuilder buf = new StringBuilder(username);		
				buf.append("_"); 			
				buf.append(registrationId);			
							
		    	String currentDeviceName = prefs.getString("DeviceName", null);
		    	
		    	if (currentDeviceName != null)
		    	{
		    		result = currentDeviceName.equals(buf.toString());
		    	}
			}
			else
			{
				result = false;
			}
		}
		else
		{
			result = false;
		}

    	return result;
	}
	
	/**
	 * The first call runs initUserDB, which scans the database files, so even a plain lookup can
	 * touch storage.
	 */
	private static Map<String, DatabaseUser> getUsersInDB()
	{
		if(_usersInDB == null)
		{
			Log.v("UserHelper", "getUsersInDB(): _usersInDB is NULL, initializing.");
			initUserDB();
		}

		return _usersInDB;
	}
	
	/**
	 * Returns null when the preferences lack the key or hold null; a non-empty value comes back
	 * lower-cased, so callers can use it directly as a key into the user maps.
	 */
	public static String getCurrentUsername()
	{
		String retVal = null;
		Context ctx = CollectApp.getCollectContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);

		if(settings == null)
		{
			Log.v("UserHelper", "getCurrentUsername(): settings is NULL!!!");
		}
		else if(settings.contains("sUreaNem"))
		{
			retVal = settings.getString("sUreaNem", null);
			
			if ((retVal != null) && !(retVal.equals("")))
			{
			    retVal = retVal.toLowerCase();
			}
		}
		else
		{
			Log.v("UserHelper", "settings does not contain AppHelper.PREF_CURRENT_USER!!!");
		}

		return retVal;
	}

	/**
	 * Decrypts with DatabaseUser.MASTER_KEY; returns null if nothing is stored or if decryption
	 * throws, in which case the exception is printed and swallowed.
	 */
	public static String getCurrentPassword()
	{
		String retVal = null;
		Context ctx = CollectApp.getCollectContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);

		if(settings != null)
		{		
			if(settings.contains("aPssowdr"))
			{
				try
				{
					retVal = EncryptionHelper.decrypt(DatabaseUser.MASTER_KEY, settings.getString("aPssowdr", null));
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		return retVal;
	}

	/**
	 * Returns 0 on success, or -1 when the preferences or the editor are unavailable; a failed
	 * encryption still commits the user name.
	 */
	public static int setCurrentUser(String user, String password)
	{
		int result = 0;

		Context ctx = CollectApp.getCollectContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);

		if(settings == null)
		{
			result = -1;
		}
		else
		{
			SharedPreferences.Editor editor = settings.edit();

			if(editor == null)
			{
				result = -1;
			}
			else
			{
				Log.v("UserHelper", "setCurrentUser(): user = " + user);
				
				// Stored as given; getCurrentUsername lower-cases it when reading.
				editor.putString("sUreaNem", user);
				// Stored encrypted, as DatabaseUser keeps it in the user DB.
				try
				{
					editor.putString("aPssowdr", EncryptionHelper.encrypt(DatabaseUser.MASTER_KEY, password));
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				// commit() writes synchronously, so later reads of the current user see the new
				// values.
				editor.commit();

				// An unknown user gets a new DatabaseUser with the flag false, whereas the file
				// scan in loadUsersFromFiles passes true; a known user instead restores the
				// program saved in its database.
				if(!getUsersInDB().containsKey(user.toLowerCase()))
				{
					getUsersInDB().put(user.toLowerCase(), new DatabaseUser(ctx, user.toLowerCase(), false));
				}
				else
				{
					// currentProgram() is a string, so a non-numeric value makes parseInt throw;
					// -1, the value clearCurrentProgramDB stores, leaves the current program
					// unchanged.
					int curProg = Integer.parseInt(getUsersInDB().get(user.toLowerCase()).currentProgram());

					if(curProg != -1)
					{
						ProgramHelper.setCurrentProgram(curProg);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns 0 after removing both stored keys, or -1 if the preferences or the editor are
	 * unavailable; the in-memory user maps are left untouched.
	 */
	public static int clearCurrentUser()
	{
		int result = -1;

		Context ctx = CollectApp.getCollectContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);

		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if(editor != null)
			{
				editor.remove("sUreaNem");
				editor.remove("aPssowdr");
				editor.commit();

				result = 0;
			}
		}

		return result;
	}
	
	/**
	 * Asks the Account table for the UserID whose UserName equals the lower-cased name; returns -1
	 * on no match, a missing stream, a service error or a parse failure.
	 */
	public static int getUserId(String username){
		int retVal = -1;
		
		FilterTableRequest theRequest = new FilterTableRequest();
		theRequest.FilterColumnNames = new ArrayList<String>();
		theRequest.FilterColumnNames.add("UserName");
		theRequest.FilterColumnValues = new ArrayList<String>();
		theRequest.FilterColumnValues.add(username.toLowerCase());
		theRequest.FilterColumnOperators = new ArrayList<String>();
		theRequest.FilterColumnOperators.add("EQ");
		theRequest.ResponseColumns =  new ArrayList<String>();
		theRequest.ResponseColumns.add("UserID");

		
		ResourceHelper.HttpResponseStream  postData = WebServiceHelper.filterTable("Account", theRequest, true);
		
		if (postData.httpStream != null)
		{
            Matcher matcher = new DateMatcher();  
            Serializer serializer = new Persister(matcher);  

			try
			{
				// Get the response
			    FilterTableResponse resp = serializer.read(FilterTableResponse.class, postData.httpStream, false);
				
			    if ((resp != null) && (resp.ErrorCode == EGRTErrorCode.NoError))
					{
						// Index 1 is read as the first value, just as saveUsers skips index 0 of
						// each column; with one response column, a single match yields at least
						// two entries.
						if ((resp.Results != null) && (resp.Results.size() >= 2))
						{
							retVal = Integer.parseInt(resp.Results.get(1));
						}
					}
			}
			catch(Exception e)
			{
				// The raw HTTP result text is logged when present; otherwise the exception message
				// is logged.
				if((postData.httpResult != null) && !postData.httpResult.equals(""))
				{
					Log.v("UserHelper.getUserId", postData.httpResult);
				}
				else
				{
					Log.v("UserHelper.getUserId", e.getMessage());
				}
			}
			
			// Reached after both success and a caught exception, since the catch block does not
			// return.
			WebServiceHelper.releaseStream(postData.httpStream);
		}
		
		return retVal;
	}

	/**
	 * Reuses an existing map rather than replacing it, so references obtained earlier see the
	 * reloaded contents.
	 */
	public static void initUserDB()
	{
		if(_usersInDB != null)
		{
			_usersInDB.clear();
		}
		else
		{
			_usersInDB = new HashMap<String, DatabaseUser>();
		}
		
		// Scan files - find db--name and db--name--program in files.
		loadUsersFromFiles();
	}
        
	/**
	 * Each DatabaseUser is released before it is dropped; the map is then set to null, so the next
	 * getUsersInDB rescans the files.
	 */
	public static void clearUserDB()
	{
		if(_usersInDB != null)
		{
			Iterator<Map.Entry<String, DatabaseUser>> it = _usersInDB.entrySet().iterator();
		    while (it.hasNext()) 
		    {
		        Map.Entry<String, DatabaseUser> pairs = it.next();
		        DatabaseUser user = pairs.getValue();
		        user.releaseUser();
		        it.remove(); // avoids a ConcurrentModificationException
		    }
		    
			_usersInDB = null;
		}
	}
	
	/**
	 * Fetches LName, FName and UserID for active users from the User table; returns true only if
	 * the service reported no error and at least one result value arrived.
	 */
	public static boolean syncUsers()
	{
		boolean isRetrieved = false;
		
		FilterTableRequest theRequest = new FilterTableRequest();
		theRequest.FilterColumnNames = new ArrayList<String>();
		theRequest.FilterColumnNames.add("isActive");
		theRequest.FilterColumnValues = new ArrayList<String>();
		theRequest.FilterColumnValues.add("1");
		theRequest.FilterColumnOperators = new ArrayList<String>();
		theRequest.FilterColumnOperators.add("EQ");
		theRequest.ResponseColumns =  new ArrayList<String>();
		theRequest.ResponseColumns.add("LName");
		theRequest.ResponseColumns.add("FName");
		theRequest.ResponseColumns.add("UserID");
		
		ResourceHelper.HttpResponseStream  postData = WebServiceHelper.filterTable("User", theRequest, true);
		
		if (postData.httpStream != null)
		{
            Matcher matcher = new DateMatcher();  
            Serializer serializer = new Persister(matcher);  

			try
			{
				// Get the response
			    FilterTableResponse resp = serializer.read(FilterTableResponse.class, postData.httpStream, false);

				if((resp != null) && (resp.ErrorCode == EGRTErrorCode.NoError))
				{
					if((resp.Results != null) && (resp.Results.size() >= 1))
					{
						saveUsers(resp.Results, resp.RowCount);
						isRetrieved = true;
					}
				}
			}
			catch(Exception e)
			{
				if((postData.httpResult != null) && !postData.httpResult.equals(""))
				{
					Log.v("UserHelper.syncUsers()", postData.httpResult);
				}
				else
				{
					Log.v("UserHelper.syncUsers()", e.getMessage());
				}
			}
			
			WebServiceHelper.releaseStream(postData.httpStream);
		}
		
		return isRetrieved;
	}
	
	
	/**
	 * Results arrive column by column, each column stride (RowCount) entries long, and index 0 of
	 * each column is skipped. For example, with stride 3, last names come from indexes 1-2, first
	 * names from 4-5 and ids from 7-8. Nothing is stored if the current user's database cannot be
	 * opened.
	 */
	private static void saveUsers(List<String> deviceList, int stride)
	{
		UserDBHelper db = getCurrentUserDB();
		if (db != null)
		{
			RemoteUserMobileDTOStorage remoteStorage = new RemoteUserMobileDTOStorage();
			Log.i("usersayisi", Integer.toString(stride));
			for(int idx = 1; idx < stride; idx++)
			{
				String lname = deviceList.get(idx);
				String fname = deviceList.get(idx + stride);
				String userId = deviceList.get(idx + (stride * 2));
				String userName = lname+", "+fname;
				
				// A non-numeric id makes parseInt throw; the exception reaches the catch in
				// syncUsers and stops the loop partway through.
				SingletonMessageHelper.userMap.put(Integer.parseInt(userId), userName);
				SingletonMessageHelper.idMap.put(userName, Integer.parseInt(userId));
				RemoteUserDTO remoteUser = new RemoteUserDTO();
				remoteUser.UserName = userName;
				remoteUser.UserID = Integer.parseInt(userId);
				
				if (remoteStorage.dbExists(db, remoteUser)){
					remoteStorage.dbUpdate(db, remoteUser);
				}
				else
				{	
				remoteStorage.dbInsert(db, remoteUser);
				}
			}
		}
	}
	
	/**
	 * Called first by loadUsers, so a reload does not keep items from an earlier account.
	 */
	public static void prepareUserList()
	{
		if(_usersByName != null)
		{
			_usersByName.clear();
		}
		else
		{
			_usersByName = new HashMap<String, UserItem>();
		}

		if(_usersById != null)
		{
			_usersById.clear();
		}
		else
		{
			_usersById = new HashMap<Integer, UserItem>();
		}
	}

	/**
	 * A match on either the lower-cased name or the id counts, so loadUsers sends a partly
	 * matching item to updateUser.
	 */
	public static boolean containsUser(UserItem item)
	{
		return getUsersByName().containsKey(item.getUserName().toLowerCase()) || 
			   getUsersById().containsKey(item.getUserId());
	}

	/**
	 * Compares item with the entries stored under its name and under its id using isNewer, then
	 * always stores item under both keys through addUser, whatever the comparison gives.
	 */
	public static void updateUser(UserItem item)
	{
		UserItem uiName = getUsersByName().get(item.getUserName().toLowerCase());
		if((uiName != null) && (item.isNewer(uiName)))
		{
			UserItem uiTmpId = getUsersById().get(uiName.getUserId());
			if((uiTmpId != null))
			{
				getUsersById().remove(uiTmpId);
			}
		}

		UserItem uiId = getUsersById().get(item.getUserId());
		if((uiId != null) && (item.isNewer(uiId)))
		{
			UserItem uiTmpName = getUsersByName().get(uiId.getUserName().toLowerCase());
			if((uiTmpName != null))
			{
				getUsersByName().remove(uiTmpName);
			}
		}

		addUser(item);
	}

	/**
	 * Keyed by lower-cased name so that lookups in containsUser and updateUser ignore case; an
	 * existing entry under either key is replaced.
	 */
	public static void addUser(UserItem item)
	{
		String userName = item.getUserName();
		getUsersByName().put(userName.toLowerCase(), item);
		getUsersById().put(item.getUserId(), item);
	}
	/**
	 * Each app file whose name starts with account-- followed by the current user name is read as
	 * five text lines: account id, user name, user id, enabled flag and last-updated time. The
	 * literal text null marks an absent value. The maps are cleared first, and valid items are
	 * then added or merged.
	 */
	public static void loadUsers()
	{
		Context ctx = CollectApp.getCollectContext();
		String[] files = ctx.fileList();
		
		prepareUserList();

		try
		{
			for(String f : files)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("account");
				sb.append("--");
				sb.append(getCurrentUsername());
				String userMsgPrefix = sb.toString();

				if(f.startsWith(userMsgPrefix))
				{
					UserItem ui = new UserItem();
					FileInputStream fis = ctx.openFileInput(f);
					BufferedInputStream bis = new BufferedInputStream(fis);
					DataInputStream dis = new DataInputStream(bis);
					String username = null;
					Integer acctid = null;
					Integer userid = null;
					Boolean enabled = null;
					Calendar lastUpdated = null;

					// order of imports is important here since we have no metadata to
					// differentiate them at this point!!!
					String strAcctId = dis.readLine();
					if(!"null".equals(strAcctId))
					{
						acctid = Integer.parseInt(strAcctId);
					}

					username = dis.readLine().toLowerCase();

					String strUserId = dis.readLine();
					if(!"null".equals(strUserId))
					{
						userid = Integer.parseInt(strUserId);
					}
					
					// Anything other than a case-insensitive true parses as false, so enabled is
					// never null after this line.
					enabled = Boolean.parseBoolean(dis.readLine());
					
					String strUpdated = dis.readLine();
					if(!"null".equals(strUpdated))
					{
						// Expects month/day/year and a 12-hour clock with an AM/PM marker.
						SimpleDateFormat dateFmt = 
			                    new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
				        Date d = null;
				        
						try
						{
							d = dateFmt.parse(strUpdated);
						}
						catch(ParseException e)
						{
							e.printStackTrace();
						}
						
						// An unparseable time still yields a Calendar, left at the current time.
						lastUpdated = Calendar.getInstance();
						if (d != null)
						{
							// Date's getters return the year minus 1900 and a zero-based month,
							// and Calendar.set also takes a zero-based month; hence the +1900 and
							// the month passed unchanged.
							lastUpdated.set(d.getYear() + 1900, d.getMonth(), d.getDate(), d.getHours(), d.getMinutes(), d.getSeconds());
						}					
					}

					if(acctid != null)
					{
						ui.setAccountId(acctid);
					}
					else
					{
						Log.v("loadDevice()", "acctid is NULL");
					}

					if((username != null) && !("null".equals(username)))
					{
						ui.setUserName(username);
					}

					if(userid != null)
					{
						ui.setUserId(userid);
					}

					if(enabled != null)
					{
						ui.setUserEnabled(enabled);
					}

					if(lastUpdated != null)
					{
						ui.setLastUpdated(lastUpdated);
					}
					
					fis.close();
					bis.close();
					dis.close();
					// Items failing isValidUser are dropped without a log entry.
					if(ui.isValidUser())
					{
						if(containsUser(ui))
						{
							updateUser(ui);
						}
						else
						{
							addUser(ui);
						}
					}
				}
			}
		}
		catch(FileNotFoundException e)
		{
			// An error opening or reading a file ends the whole loop, so later files are not
			// loaded.
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a new list in the HashMap's unspecified order; changing the list does not alter the
	 * maps.
	 */
	public static List<UserItem> getUsers()
	{
		List<UserItem> uiList = new ArrayList<UserItem>();

		for(UserItem ui : getUsersByName().values())
		{
			uiList.add(ui);
		}

		return uiList;
	}
	/**
	 * Scans the id map's values rather than using a key lookup; returns the empty string when no
	 * user has the id.
	 */
	public static String getUserNamebyId(int id)
	{
		String userName;
		for(UserItem ui : getUsersById().values())
		{
			Log.i("userid "+Integer.toString(ui.getUserId()), ui.getUserName());
			
			
			if (ui.getUserId()==id)
			{
				userName = ui.getUserName();
				return userName;
			}
		}
		
		return "";
	}
	
	/**
	 * Returns each stored user's name lower-cased, in the map's unspecified order.
	 */
	public static List<CharSequence> getUserNames()
	{
		List<CharSequence> uiList = new ArrayList<CharSequence>();

		if(getUsersByName() != null)
		{
			for(UserItem ui : getUsersByName().values())
			{
				uiList.add(ui.getUserName().toLowerCase());
			}
		}

		return uiList;
	}

	/**
	 * Deletes the same account-- files that loadUsers reads; the in-memory maps are left as they
	 * are.
	 */
	public static void clearUsers()
	{
		Context ctx = CollectApp.getCollectContext();
		String[] files = ctx.fileList();

		for(String strFile : files)
		{
			String userMsgPrefix = "account--" + getCurrentUsername();
			if(strFile.startsWith(userMsgPrefix))
			{
				ctx.deleteFile(strFile);
			}
		}
	}
	
	public boolean validateDatabaseFile(String dbFile)
	{
		// No validation is done; every file is reported as invalid.
		return false;
	}
	

	/**
	 * Sorting puts db--name ahead of its db--name--id files, because a prefix sorts first, so each
	 * program file finds its user already in the map.
	 */
	public static void loadUsersFromFiles()
	{
		Context ctx = CollectApp.getCollectContext();
		String[] files = ctx.databaseList();
		
		Arrays.sort(files);
		
		for(String strFile: files)
		{
			if (!strFile.contains("-journal"))
			{
				// Splits on --: db--name gives two parts, and db--name--id gives three with the
				// program id last; other shapes are ignored.
				String[] parts = strFile.split("\\--");
				if("db".equals(parts[0]))
				{
					// Ensures _usersInDB is not null before it is used directly below.
					getUsersInDB();
					if (parts.length == 2)
					{
						String dbUserName = parts[1];
						if(!_usersInDB.containsKey(dbUserName.toLowerCase()))
						{
							DatabaseUser dbUser = new DatabaseUser(ctx, dbUserName, true);
							_usersInDB.put(parts[1], dbUser);
						}
					}
					else if (parts.length == 3) 
					{
						// Try to add this to an existing user
						try 
						{
							// A non-numeric id, or a program file whose user has no entry, throws;
							// the catch prints the error and moves on to the next file.
							Integer progId = Integer.parseInt(parts[2]);
							// addProgram runs only for programs not yet recorded, so a rescan does
							// not register one twice.
							if (!getUsersInDB().get(parts[1]).hasProgramDownloaded(progId))
							{
								getUsersInDB().get(parts[1]).addProgram(ctx, progId);
							}
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns null, after logging and printing a stack trace, when the current user has no
	 * DatabaseUser; otherwise returns whatever openUser gives.
	 */
	public static UserDBHelper getCurrentUserDB()
	{
		UserDBHelper helper = null;
		String userName = getCurrentUsername();
			
		DatabaseUser dbUser = getUsersInDB().get(userName);
		if(dbUser == null)
		{
			Log.v("UserHelper", "getCurrentUserDB - User Database was null.");
			Throwable t = new Throwable("User Database Null");
			t.printStackTrace();			
		}
		else
		{
			helper = dbUser.openUser();
		}

		return helper;
	}
	
	/**
	 * Precondition: the current user must have a DatabaseUser entry, since dbUser is used without
	 * a null check.
	 */
	public static ProgramDBHelper getProgramDB(int progId)
	{		
		ProgramDBHelper dbHelper = null;
		Context ctx = CollectApp.getCollectContext();
		
		DatabaseUser dbUser = getUsersInDB().get(getCurrentUsername());
		
		// Open user program
		 dbHelper = dbUser.openProgram(ctx, progId);
		
		
		if (dbHelper == null)
		{
			Log.v("UserHelper", "getProgramDB - Program database null");	
			Throwable t = new Throwable("Program DB null");
			t.printStackTrace();
		}
		
		return dbHelper; 
	}
	
	
	/**
	 * Same precondition as getProgramDB: the current user must have an entry in the user database
	 * map.
	 */
	public static ProgramDBHelper getCurrentProgramDB()
	{
		return getUsersInDB().get(getCurrentUsername()).openUserCurrentProgram();		
	}
		
	/**
	 * The helper that openProgram returns is not kept here.
	 */
	public static void setCurrentProgramDB(Context ctx, int progId)
	{ 
		String uname = UserHelper.getCurrentUsername();
		DatabaseUser dbUser = getUsersInDB().get(uname);
		dbUser.openProgram(ctx, progId);
		
	}
	
	/**
	 * Stores -1, the value setCurrentUser treats as no program to restore; ctx is not used.
	 */
	public static void clearCurrentProgramDB(Context ctx)
	{
		getUsersInDB().get(getCurrentUsername()).setUserCurrentProgram(-1);
	}

	public static boolean hasProgramLocally(int progId)
	{
		return getUsersInDB().get(getCurrentUsername()).hasProgramDownloaded(progId);
	}
	
	/**
	 * The name is lower-cased before the lookup, so callers may pass any case.
	 */
	public static String getUserServiceAddress(String username)
	{
		return getUsersInDB().get(username.toLowerCase()).currentServiceAddress();
	}
	
	/**
	 * Does nothing when no user is signed in.
	 */
	public static void setCurrentServiceAddress(String svcAdd)
	{
		String curUser = getCurrentUsername();
		if (curUser != null)
		{ 
		    curUser = curUser.toLowerCase();
		    getUsersInDB().get(curUser).setCurrentServiceAddress(svcAdd);
		}
	}
	
	public static String getUserDataSource(String username)
	{
		return getUsersInDB().get(username.toLowerCase()).currentDataSource();
	}
	
	public static void setCurrentDataSource(String dataSrc)
	{
		String curUser = getCurrentUsername();
		if (curUser != null)
		{
		    curUser = curUser.toLowerCase();
		    getUsersInDB().get(curUser).setCurrentDataSource(dataSrc);
		}
	}
	
	/**
	 * Builds one item per database user, labelled with the count of reports whose status is
	 * checked out, new or complete, such as 3 unsent assessments; the plural wording is used for
	 * every count.
	 */
	public static List<com.vellevan.collectlibrary.controls.LookupItem> getLookupList()
	{
		List<LookupItem> users = new ArrayList<LookupItem>();
		
		Integer unsentCount = 0;
		String unsentPlural = " unsent assessments";
		
		for (String key : getUsersInDB().keySet())
		{	
			// Opens every user's database, not only the current user's.
			UserDBHelper db = getUsersInDB().get(key).openUser();
			
			// Reset for each user so counts do not carry over.
			unsentCount = 0;
			if (db != null)
			{
				List<ReportHeaderMobileDTO> uploadList = ReportHeaderMobileDTOStorage.getReports(db, false);
				
				if (uploadList != null)
				{
					for (ReportHeaderMobileDTO report : uploadList)
					{
						if (ReportStatus.CheckedOut(report.getStatus()) || ReportStatus.New(report.getStatus()) || ReportStatus.Complete(report.getStatus()))
						{
							unsentCount++;
						}
					}
				}
			}
			else
			{
				Log.v("ReportHelper", "UnsentReports(): user db is NULL!!!");
			}

			
			String str = unsentCount.toString() + unsentPlural;
			// Skip SQLite side files
			if (!key.contains("-journal") && !key.contains("-mj") && !key.contains("-wal") && !key.contains("-shm"))
			{
				LookupItem item = new LookupItem(key, str);
				users.add(item);
			}
		}
		
		return users;
	}
	
	/**
	 * Wipes the current user's data: the assessment files for each report, device, message and
	 * account files, every database file whose name starts with db-- plus the user name, and
	 * finally the stored credentials. A user must be signed in, because the name builds each path,
	 * and clearCurrentUser runs last because the earlier steps still read that name.
	 */
	public static void deleteMe(Context context)
	{
		Context ctx = context;
	    String username = getCurrentUsername();	    
	    String UserDb = "db--"+username; 	  
		SQLiteDatabase database = ctx.openOrCreateDatabase(UserDb, 0, null);
		if(database != null)
		{
			String query = "select ReportHeaderGuid from ReportHeader";
			Cursor cursor = database.rawQuery(query, null);
			if(cursor != null)
			{
				// All GUIDs are collected first, and the files are deleted before the cursor is
				// closed.
				String[] rptHdrGuidList = new String[cursor.getCount()];
				int count = 0;
				while(cursor.moveToNext()) {
					rptHdrGuidList[count] = cursor.getString(0);
				count++;
				}

				// Delete the files for each of the report header guids
				for (String guid : rptHdrGuidList)
				{
					FileUtils.deleteAssessmentFilesDirectories(guid);
				}
				cursor.close();				
			}
			database.close();
		}
		DeviceHelper.clearDevices();
		MessageHelper.clearMessages();
		clearUsers();
		// Remove all of the user's database files
		String userDbName = "db--" + getCurrentUsername().toLowerCase();
		String[] dbFiles = ctx.databaseList();
		
		for(String dbFile: dbFiles)
		{
			// The prefix match also covers program databases named db--user--id and their side
			// files.
			if (dbFile.startsWith(userDbName))
			{		
				File dbFilePath = ctx.getDatabasePath(dbFile);
				dbFilePath.delete();
			}
		}
		clearCurrentUser();
		
	}
	
	/**
	 * Deletes the current user's program databases and empties the ReportHeader, Messages and
	 * Users tables but keeps the user database itself. It then clears the shared message list and
	 * broadcasts two refresh intents.
	 */
	public static void deleteMyDataSource()
	{
		Context ctx = CollectApp.getCollectContext();
		List<Integer> integers = new ArrayList<Integer>();
		String userDbName = "db--" + getCurrentUsername().toLowerCase();
		DatabaseUser dbUser = getUsersInDB().get(getCurrentUsername()); 
				
		if (dbUser != null)
		{
			// The open program is released before its database file is deleted below.
			dbUser.releaseCurrentProgram();
		}
		
		SQLiteDatabase database = ctx.openOrCreateDatabase(userDbName, 0, null);		
		if(database != null)
		{
			String query = "select Id from Program";
			Cursor cursor = database.rawQuery(query, null);
			if(cursor != null)
			{
				int IdColumn = cursor.getColumnIndex("Id");
				while(cursor.moveToNext())
				{
					// add the cursor value(integer) to the integers list
					integers.add(cursor.getInt(IdColumn));
				}
				
				// Program databases use the db--user--id naming that loadUsersFromFiles parses.
				for (Integer integer : integers)
				{
					ctx.deleteDatabase(userDbName + "--" + integer.toString());
				}
				database.execSQL("delete from ReportHeader");
				database.execSQL("delete from Messages");
				database.execSQL("delete from Users");
				cursor.close();
				
			}			
			database.close();
		}
		
		// Cleared while holding reportLock, the lock SingletonMessageHelper exposes for this list.
		synchronized (SingletonMessageHelper.reportLock)
		{
			SingletonMessageHelper.messages.clear();
		}
				
		// Both broadcasts are sent even when no database could be opened.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.vellevan.rdmscollect.intent.action.REFRESH_RECEIVER");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("Refresh", "Refresh");
		ctx.sendBroadcast(broadcastIntent);

		Intent viewRefresh = new Intent("com.vellevan.rdmscollect.ASMNT");
		ctx.sendBroadcast(viewRefresh);   
      		
	}
	/**
	 * Lower-cases the name so that it matches keys stored by setCurrentUser.
	 */
	public static boolean containsMe(String username)
	{

		return getUsersInDB().containsKey(username.toLowerCase()); 
	}
	
	public static DatabaseUser getMe(String username){
		return getUsersInDB().get(username.toLowerCase());}
	
	
	}
