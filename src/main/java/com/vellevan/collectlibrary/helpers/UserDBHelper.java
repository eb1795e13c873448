/*
 * Keeps an app's SQLite database open as one shared handle and stores key/value strings in its
 * UserData table beside tables that storage classes create. The constructor opens the database
 * once, the getters hand out that same handle, and only cleanup closes it. Reads and writes take
 * BaseDTOStorage.dbLock, get a handle from BaseDTOStorage and release its semaphore afterwards.
 * onCreate builds every table, and onUpgrade runs the step methods for each version in one
 * transaction.
 */
package com.vellevan.collectlibrary.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.vellevan.rdmscollect.storage.AlertMobileDTOStorage;
import com.vellevan.rdmscollect.storage.BaseDTOStorage;
import com.vellevan.rdmscollect.storage.MessageMobileDTOStorage;
import com.vellevan.rdmscollect.storage.ProgramMobileDTOStorage;
import com.vellevan.rdmscollect.storage.RemoteUserMobileDTOStorage;
import com.vellevan.rdmscollect.storage.ReportDetailMobileDTOStorage;
import com.vellevan.rdmscollect.storage.ReportHeaderMobileDTOStorage;
import com.vellevan.rdmscollect.storage.refSlotScopeDTOStorage;
import com.vellevan.rdmscollect.storage.refSlotTypeDTOStorage;

import java.io.IOException;

public class UserDBHelper extends BaseDBHelper 
{
   private static final String KEY_KEY  = "Key";
	private static final String KEY_VAUE = "Value";

	/**
	 * Key is the primary key, so the table holds at most one row per key.
	 */
	private static String createCmd = "create table UserData (Key text primary key not null,Value text);";
	
	private static final String TABLE_NAME = "UserData";
		
	private SQLiteDatabase db;

	public UserDBHelper(Context context,String dbName,int dbVersion)
	{
		// The application context is passed up, so the helper does not hold on to a short-lived
		// context.
		super(context.getApplicationContext(), dbName, dbVersion);
		// Replaces the bare name with the full file path, which backupDataBase passes to
		// FileUtils.backupDatabase.
		this.dbName = context.getDatabasePath(dbName).toString();
		//Open the DB
		db = super.getWritableDatabase();
		Log.i("UserDBHelper", String.format("Getting user db %s",db.getPath()));
	}
	
	String dbName;

	/**
	 * Returns the cached handle, which is null once cleanup has run.
	 */
	@Override
	public SQLiteDatabase getReadableDatabase()
	{
		return db;
	}
	
	@Override
	public SQLiteDatabase getWritableDatabase()
	{
		return db;
	}

	/**
	 * Left empty so that callers closing the helper do not invalidate the shared handle.
	 */
	@Override
	public void close() {
		// Dont close the DB really. Do it in the cleanup below.
	}
	
	/**
	 * The only place the handle is closed; nulling it makes a second call do nothing.
	 */
	public void cleanup()
	{
		if(db != null)
		{
			Log.i("UserDBHelper", String.format("Closing user db %s",db.getPath()));
			db.close();
			db = null;
		}
	}
	
   public void backupDataBase() throws IOException {
      boolean success = FileUtils.backupDatabase(dbName);
      if(success == false)
      {
         throw new IOException("Could not backup the database");
      }
   }

	/*
	 *  DataBase Methods.
	 *  The database functions return the results.
	 */

	private boolean dbUserDataExists(String key)
   {
		SQLiteDatabase db = null;
		Cursor c = null;
		boolean bFound = false;
      // Every database method here runs under this lock, and it releases the semaphore only when a
      // handle was obtained.
      synchronized(BaseDTOStorage.dbLock)
      {
   		try
   		{
   			db = BaseDTOStorage.getAvailableReadebledb(this);
   			if( null != db )
   			{
   				c = db.rawQuery("select " + KEY_KEY + " from " + TABLE_NAME + " where " + KEY_KEY + "=?", new String[] {key});
   				if(c != null && c.moveToFirst())
   				{
   					// With moveToFirst already true the cursor has at least one row, so this
   					// branch sets bFound to true.
   					int numRows = c.getCount();
   					if(numRows > 0)
   					{
   						bFound = true;
   					}
   					else
   					{
   						bFound = false;
   					}
   				}
   			}
   			else
   			{
   				Log.v("UserDBHelper","dbUserDataExists(): db is NULL!!!");
   			}
   		}
   		catch(Exception e)
   		{
   			e.printStackTrace();
   		}
   		finally
   		{
   			if(c != null)
   			{
   				c.close();
   			}
   			if(null != db)
   			{
   				try
   				{
   					BaseDTOStorage.releaseSemaphore(this);
   				}
   				catch (InterruptedException e)
   				{
   					e.printStackTrace();
   				}
   			}
   		}
     }
		return bFound;
	}


	private long dbUserDataInsert(String key,String value)
   {
		SQLiteDatabase db=null;
		// Stays -1 when no handle is available or the insert throws.
		long res = -1;
      synchronized(BaseDTOStorage.dbLock)
      {
   		try
   		{
   			db = BaseDTOStorage.getAvailableWriteabledb(this);
   			if( null != db )
   			{
   				ContentValues initialValues = new ContentValues();
   				initialValues.put(KEY_KEY,key);
   				initialValues.put(KEY_VAUE, value);
   				// Gives the new row id, or -1 on failure such as a duplicate key.
   				res = db.insert(TABLE_NAME, null, initialValues);
   			}
   			else
   			{
   				Log.v("UserDBHelper","dbUserDataInsert(): db is NULL!!!");
   			}
   		}
   		catch(Exception e)
   		{
   			e.printStackTrace();
   		}
   		finally
   		{
   			if(null != db)
   			{
   				try
   				{
   					BaseDTOStorage.releaseSemaphore(this);
   				}
   				catch (InterruptedException e)
   				{
   					e.printStackTrace();
   				}
   			}
   		}
		}
		return res;
	}
	private boolean dbUserDataUpdate(String key,String value)
   {
		SQLiteDatabase db= null;
		int iRet = -1;
      synchronized(BaseDTOStorage.dbLock)
      {
   		try
   		{
   			db = BaseDTOStorage.getAvailableWriteabledb(this);
   			if( null != db )
   			{
   				ContentValues initialValues = new ContentValues();
   				initialValues.put(KEY_KEY,key);
   				initialValues.put(KEY_VAUE, value);
   				// Matches by key, so at most one row changes; the result is true only if a row was
   				// updated.
   				iRet = db.update(TABLE_NAME,initialValues,KEY_KEY+"=?" , new String[] {key});
   			}
   			else
   			{
   				Log.v("UserDBHelper","dbUserDataUpdate(): db is NULL!!!");
   			}
   		}
   		catch(Exception e)
   		{
   			e.printStackTrace();
   		}
   		finally
   		{
   			if(null != db)
   			{
   				try
   				{
   					BaseDTOStorage.releaseSemaphore(this);
   				}
   				catch (InterruptedException e)
   				{
   					e.printStackTrace();
   				}
   			}
   		}
     }
		return iRet > 0 ;
	}

	private String dbGetUserDataGetValue(String key)
	{
		// Returned unchanged when the key has no row or the query fails.
		String retVal = "";
		SQLiteDatabase db = null;
 		Cursor c = null;
      synchronized(BaseDTOStorage.dbLock)
      {
   		try
   		{
   			db = BaseDTOStorage.getAvailableReadebledb(this);
   			if( null != db )
   			{
   				String[] cols = new String[] {KEY_KEY,KEY_VAUE};
   				c = db.query(TABLE_NAME, cols, KEY_KEY + "=?", new String[] {key}, null, null, null);
   				if(c.moveToFirst())
   				{
   					// Index 1 is Value, because cols lists Key first and Value second.
   					retVal = c.getString(1);
   				}
   			}
   			else
   			{
   				Log.v("UserDBHelper","dbGetUserDataGetValue(): db is NULL!!!");
   			}
   		}
   		catch(Exception e)
   		{
   			e.printStackTrace();
   		}
   		finally
   		{
   			if(c != null)
   			{
   				c.close();
   			}
   			if(null != db)
   			{
   				try
   				{
   					BaseDTOStorage.releaseSemaphore(this);
   				}
   				catch (InterruptedException e)
   				{
   					e.printStackTrace();
   				}
   			}
   		}
     }
		return retVal;
	}
	
	/*
	 * Exposed functions...
	 */
	public void setUserDataValue(String key,String value)
	{
   // Chooses update or insert so the primary key never receives a second insert.
   if(dbUserDataExists(key))
   {
      dbUserDataUpdate(key,value);
   }
   else
   {
      dbUserDataInsert(key,value);
   }
	}

	public String getUserDataValue(String key) 
   {
	   String datavalue = "";
      try
      {
   		// Lookups use the key encrypted with DatabaseUser.MASTER_KEY, so a row matches only if it
   		// was stored under that encrypted form.
   		String encodedkey = EncryptionHelper.encrypt(DatabaseUser.MASTER_KEY, key);
   		datavalue = dbGetUserDataGetValue(encodedkey);
   		// If decryption throws, the catch returns the stored text as it was read; if the lookup
   		// throws, it returns "".
   		datavalue = EncryptionHelper.decrypt(DatabaseUser.MASTER_KEY, datavalue);	   		   
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
      return datavalue;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// Storage tables are created first and UserData last, all on the database being created.
		ProgramMobileDTOStorage.createDBTable(db);
		refSlotScopeDTOStorage.createDBTable(db);
		refSlotTypeDTOStorage.createDBTable(db);
		ReportDetailMobileDTOStorage.createDBTable(db);
		ReportHeaderMobileDTOStorage.createDBTable(db);
		MessageMobileDTOStorage.createDBTable(db);
		RemoteUserMobileDTOStorage.createDBTable(db);
		AlertMobileDTOStorage.createDBTable(db);
		db.execSQL(createCmd);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("USER_UPGRADE", "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		// Runs each step from the version after oldVersion up to newVersion; for example, 1 to 4
		// calls upgradeToVersion2, then 3, then 4.
		if (newVersion > oldVersion){
			boolean success = true;
			db.beginTransaction();
			for(int version = oldVersion ; version < newVersion ; version++){
				switch(version +1){
					case 2:success = upgradeToVersion2(db); break;
					case 3:success = upgradeToVersion3(db); break;
					case 4:success = upgradeToVersion4(db); break;
				}
				// A step that returns false stops the loop, and without setTransactionSuccessful
				// the endTransaction call rolls back all steps.
				if(success == false)
					break;
			}
			if(success == true)
				db.setTransactionSuccessful();
			db.endTransaction();
		}
		else {
			// When newVersion is not higher, the Program table is rebuilt and onCreate runs again.
			clearProgramDatabase(db);
			onCreate(db);
		}
	}
	
	public boolean upgradeToVersion2(SQLiteDatabase db){
		// Drops Program and creates it again empty, then adds isComplete to ReportHeader with a
		// default of false.
		clearProgramDatabase(db);
		addColumn(db,"ReportHeader", "isComplete", 
				"boolean", "DEFAULT false");
		return true;
	}
	public boolean upgradeToVersion3(SQLiteDatabase db){
		// Besides rebuilding Program, this step creates the message and remote-user tables and
		// adds three ReportHeader columns; the text columns get no default.
		clearProgramDatabase(db);
		MessageMobileDTOStorage.createDBTable(db);
		RemoteUserMobileDTOStorage.createDBTable(db);
		addColumn(db, "ReportHeader","isPendingAssessment", 
				"boolean", "DEFAULT false");
		addColumn(db, "ReportHeader","AssessmentName", 
				"text", "");
		addColumn(db, "ReportHeader","ProgramName", 
				"text", "");
		return true;
	}
	
	public boolean upgradeToVersion4(SQLiteDatabase db){
		// Rebuilds Program and creates the alert table.
		clearProgramDatabase(db);
		AlertMobileDTOStorage.createDBTable(db);
		return true;
	}
		
	/**
	 * Drops five tables without creating them again.
	 */
	public void clearDatabase(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS Program");
		db.execSQL("DROP TABLE IF EXISTS refSlotScope");
		db.execSQL("DROP TABLE IF EXISTS refSlotType");
		db.execSQL("DROP TABLE IF EXISTS ReportDetails");
		db.execSQL("DROP TABLE IF EXISTS ReportHeader");
	}
	
	public void clearProgramDatabase(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS Program");
		ProgramMobileDTOStorage.createDBTable(db);
	}
	

	public void addColumn(SQLiteDatabase db,String tableName, String ColumnName,
			String ColumnType, String AdditionalDetails) {
		// Builds the statement by joining strings, so an empty AdditionalDetails leaves only a
		// trailing space before the semicolon.
		db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + ColumnName
				+ " " + ColumnType + " " + AdditionalDetails + ";");
	}
}
