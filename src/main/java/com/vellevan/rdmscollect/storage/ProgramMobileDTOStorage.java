/*
 * Maps ProgramMobileDTO objects to the Program table and reads programs back, either as a list
 * sorted by SortOrder or as a single name looked up by id. The reads run inside the shared dbLock
 * using a database from getAvailableReadebledb. They close the cursor and call releaseSemaphore
 * when a database was obtained. Dates are written as text using the base dateFormat pattern and
 * parsed back against dateFormats; a missing, empty or unparseable date reads as the current time.
 */
package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellevan.rdmscollect.objects.BaseDTO;
import com.vellevan.rdmscollect.objects.ProgramMobileDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class ProgramMobileDTOStorage extends BaseDTOStorage{

	private static final String KEY_PROGRAMID = "Id";
	private static final String KEY_NAME = "Name";
	private static final String KEY_DESCRIPTION = "Description";
	private static final String KEY_SORTORDER = "SortOrder";
	private static final String KEY_DATECREATED = "DateCreated";
    private static final String KEY_DATEUPDATED = "DateUpdated";

	private static final String TABLE_NAME = "Program";

	/**
	 * The column order here (Id, Name, Description, SortOrder, DateCreated, DateUpdated) fixes the
	 * indexes 0 to 5 used by getProgramMobileDTO and getProgramName.
	 */
	public static String createCmd = "create table " +
											TABLE_NAME + " (" +
											KEY_PROGRAMID + " integer primary key, " +
											KEY_NAME + " text not null, " +
											KEY_DESCRIPTION + " text, " +
											KEY_SORTORDER + " integer, " +
											KEY_DATECREATED + " text, " +
                							KEY_DATEUPDATED + " text);";

	public static void createDBTable(SQLiteDatabase db)
	{
		BaseDTOStorage.dbCreate(db, createCmd);
	}
	
	public static boolean clearDBTable(SQLiteOpenHelper dbHelper)
	{
		boolean retVal = true;
		retVal = BaseDTOStorage.dbDeleteAll(dbHelper, TABLE_NAME);
		return retVal;
	}


	public static List<ProgramMobileDTO> getPrograms(SQLiteOpenHelper dbHelper)
	{
		// Programs with SortOrder zero or below are left out. The result is empty when the
		// database is null, and it holds only the rows read before any exception.
		List<ProgramMobileDTO> retVal = new ArrayList<ProgramMobileDTO>();
		
		synchronized(dbLock)
		{
			SQLiteDatabase db = null;
			Cursor c = null;
			
			try
			{
				db = getAvailableReadebledb(dbHelper);
				if (db != null)
				{	
					c = db.query(TABLE_NAME, null, null, null, null, null, KEY_SORTORDER);
					if (c != null && c.moveToFirst())
					{
						do
						{
							  ProgramMobileDTO a = getProgramMobileDTO(c);
							  if (a.SortOrder>0){
								  retVal.add(a);
							  }							  
						}while (c.moveToNext());
					}
				}
				else
				{
					Log.v("ProgramMobileDTOStorage", "getPrograms(): db is NULL!!!");
				}
			}
			
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if (c != null)
			{
				c.close();
			}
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
		}
		
		return retVal;
	}	
		
	public static String getProgramName(SQLiteOpenHelper dbHelper, int programId)
	{
		String retVal = "";
		
		synchronized(dbLock)
		{
			SQLiteDatabase db = null;
			Cursor c = null;
			
			try
			{
				db = getAvailableReadebledb(dbHelper);
				if (db != null)
				{	
					// The integer id is concatenated into the SQL, e.g. 12 gives "select * from
					// Program where Id=12". Column 1 of the first row is the Name, and the result
					// stays empty when there is no such row.
					c = db.rawQuery("select * from "+TABLE_NAME+" where "+KEY_PROGRAMID+"="+programId, null);
					if (c != null && c.moveToFirst())
					{
						retVal = c.getString(1);	
					}
				}
				else
				{
					Log.v("ProgramMobileDTOStorage", "getProgramName(): db is NULL!!!");
				}
			}
			
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if (c != null)
			{
				c.close();
			}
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
		}
		
		return retVal;
	}
	
	public static ProgramMobileDTO getProgramMobileDTO(Cursor c)
	{
		ProgramMobileDTO retVal = new ProgramMobileDTO();
		
		retVal.Id = c.getInt(0);
		retVal.Name = c.getString(1);
		retVal.Description = c.getString(2);
		retVal.SortOrder = c.getInt(3);
		
		// Each date column is parsed in its own try block, so a bad DateCreated does not stop
		// DateUpdated from being read.
		try
		{
			String timeStr = c.getString(4);
			if (timeStr != null && timeStr != "")
			{
				Date dateCreated =  DateUtils.parseDate(timeStr, dateFormats);
				retVal.DateCreated = dateCreated;
			}
			else
			{
				retVal.DateCreated = new Date();
			}	
		}
		catch (DateParseException e)
		{
			e.printStackTrace();
			retVal.DateCreated = new Date();
		}
		
		try
		{
			String timeStr = c.getString(5);
			if (timeStr != null && timeStr != "")
			{
				Date dateUpdated =  DateUtils.parseDate(timeStr, dateFormats);
				retVal.DateUpdated = dateUpdated;
			}
			else
			{
				retVal.DateUpdated = new Date();
			}	
		}
		catch (DateParseException e)
		{
			e.printStackTrace();
			retVal.DateUpdated = new Date();
		}
		
		return retVal;
	}	
	
	@Override
	public String[] getColumns() {
		return new String[] {
				KEY_PROGRAMID,
				KEY_NAME, 	
				KEY_DESCRIPTION,
				KEY_SORTORDER,
				KEY_DATECREATED,
    			KEY_DATEUPDATED
				};
	}


	@Override
	public ContentValues getContent(BaseDTO obj) {
		ProgramMobileDTO dto = (ProgramMobileDTO)obj;
		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_PROGRAMID, dto.Id);
		initialValues.put(KEY_NAME, dto.Name);
		initialValues.put(KEY_DESCRIPTION, dto.Description);
		initialValues.put(KEY_SORTORDER, dto.SortOrder);
		// A null date leaves its column out of the row values. It is then read back as the current
		// time.
		if (dto.DateCreated != null)
		{
			initialValues.put(KEY_DATECREATED, DateUtils.formatDate(dto.DateCreated, dateFormat.toPattern()));
		}
		if (dto.DateUpdated != null)
		{
			initialValues.put(KEY_DATEUPDATED, DateUtils.formatDate(dto.DateUpdated, dateFormat.toPattern()));
		}
		
		return initialValues;
	}


	@Override
	public String getKey() 
	{
		return KEY_PROGRAMID;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}


	@Override
	public String[] getWhereArgs(BaseDTO obj) {
		// Returns null because getWhereClause places the id literal directly in the clause.
		return null;
	}


	@Override
	public String getWhereClause(BaseDTO obj) {
		ProgramMobileDTO dto = (ProgramMobileDTO)obj;

		// For Id 3 this gives Id='3'.
		String retVal = KEY_PROGRAMID + "=" + "'" + dto.Id+ "'";
		return retVal;
	}

}
