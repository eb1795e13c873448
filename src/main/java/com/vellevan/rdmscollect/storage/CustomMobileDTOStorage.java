/*
 * Stores custom field definitions in one table and reads one back by its Name. The lookup holds
 * dbLock while it gets a readable database, runs a bound Name query, maps the first row with
 * getCustomMobileDTO(Cursor), and then closes the cursor and releases the semaphore. Writes rely
 * on the base class through getContent and the other overrides.
 */
package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellevan.rdmscollect.objects.BaseDTO;
import com.vellevan.rdmscollect.objects.CustomMobileDTO;

public class CustomMobileDTOStorage extends BaseDTOStorage
{
	private static final String KEY_CUSTOMID = "Id";
	private static final String KEY_DISPLAYNAME = "DisplayName";
	private static final String KEY_NAME = "Name";
	private static final String KEY_REQUIRED = "Required";
	private static final String KEY_VISIBLE = "Visible";
	private static final String KEY_PROGRAMID = "ProgramID";

	// Database table
	private static final String TABLE_NAME = "Custom";
	/**
	 * Column order gives the cursor indexes 0 to 5 that getCustomMobileDTO(Cursor) reads, because
	 * the lookup asks for all columns.
	 */
	public static String createCmd = "create table " + TABLE_NAME + " (" +
		KEY_CUSTOMID + " integer primary key autoincrement, " +
		KEY_DISPLAYNAME + " text, " +
		KEY_NAME + " text, " +
		KEY_REQUIRED + " boolean, " +
		KEY_VISIBLE + " boolean, " +
		KEY_PROGRAMID + " integer);";

	public CustomMobileDTOStorage()
	{
	}
	
	public static void createDBTable(SQLiteDatabase database)
	{
		dbCreate(database, createCmd);
	}
	
	public static boolean clearDBTable(SQLiteOpenHelper dbHelper)
	{
		return dbDeleteAll(dbHelper, TABLE_NAME);
	}

	/**
	 * Returns null when no database is available, no row has this Name or the query throws. No
	 * order is given, so when several rows share a Name, which one comes first is not fixed.
	 */
	public static CustomMobileDTO getCustomMobileDTO(SQLiteOpenHelper dbHelper, String name)
	{
		CustomMobileDTO retVal = null;
		Cursor c = null;
		SQLiteDatabase db = null;	// On/Off semaphore
		synchronized(dbLock)
		{
			try
			{
				db = getAvailableReadebledb(dbHelper);
				if (db != null)
				{
					StringBuilder whereClause = new StringBuilder();
					whereClause.append(KEY_NAME);
					whereClause.append("= ?");
					String[] bindArgs = new String[] {name};

					c = db.query(TABLE_NAME, null, whereClause.toString(), bindArgs, null, null, null);
					if ((c != null) && (c.moveToFirst()))
					{
						retVal = getCustomMobileDTO(c);
					}
				}
				else
				{
					Log.v("CustomMobileDTO", "getCustomMobileDTO(): db is NULL!!!");
				}
			} 
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// Cleanup runs after the catch, so the cursor is closed and the semaphore released
			// even on failure; the release happens only when a database was obtained.
			if (c != null)
				c.close();
			if (db != null)
			{
				try
				{
					releaseSemaphore(dbHelper);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			return retVal;
		}
	}
	
	/**
	 * Maps the current cursor row by position. Any exception passes to the caller, which then
	 * leaves its result null. Booleans stored as 1 or 0 read back as true for any positive value.
	 */
	public static CustomMobileDTO getCustomMobileDTO(Cursor c)
	{
		CustomMobileDTO dto = new CustomMobileDTO();

        dto.Id = c.getInt(0);
        dto.DisplayName = c.getString(1);
        dto.Name = c.getString(2);
        dto.Required = (c.getInt(3) > 0);
        dto.Visible = (c.getInt(4) > 0);
        dto.ProgramID = c.getInt(5);
        
        return dto;
	}
	
	/*
	 * required group methods
	 */

	@Override
	public String[] getColumns()
	{
		return new String[] {	
				KEY_CUSTOMID,
				KEY_DISPLAYNAME,
				KEY_NAME,
				KEY_REQUIRED,
				KEY_VISIBLE,
				KEY_PROGRAMID };
	}

	@Override
	public ContentValues getContent(BaseDTO obj)
	{
		CustomMobileDTO dto = (CustomMobileDTO) obj;
		ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CUSTOMID, dto.Id);
        initialValues.put(KEY_DISPLAYNAME, dto.DisplayName);
        initialValues.put(KEY_NAME, dto.Name);
        initialValues.put(KEY_REQUIRED, dto.Required);
        initialValues.put(KEY_VISIBLE, dto.Visible);
        initialValues.put(KEY_PROGRAMID, dto.ProgramID);
		return initialValues;
	}

	@Override
	public String getKey()
	{
		return KEY_CUSTOMID;
	}

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}

	@Override
	public String[] getWhereArgs(BaseDTO obj)
	{
		// Null because getWhereClause writes the id into the clause itself; for example, Id 5
		// gives Id='5'.
		return null;
	}

	@Override
	public String getWhereClause(BaseDTO obj)
	{
		CustomMobileDTO dto = (CustomMobileDTO) obj;
		return KEY_CUSTOMID + "='" + dto.Id + "'";
	}
}
