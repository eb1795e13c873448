/*
 * Maps OpAreaMobileDTO objects to the Oparea table and answers the read queries on it: the full
 * sorted list, and name-to-id and id-to-name lookups. Each query runs inside the shared dbLock,
 * obtains a database from getAvailableReadebledb, closes its cursor and calls releaseSemaphore
 * only when the database was non-null. getOpAreaMobileDTO and the lookups read columns by
 * position, following the createCmd order Id, Name, SortOrder, ProgramId.
 */
package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellevan.rdmscollect.objects.BaseDTO;
import com.vellevan.rdmscollect.objects.OpAreaMobileDTO;

import java.util.ArrayList;
import java.util.List;

public class OpAreaMobileDTOStorage extends BaseDTOStorage{

	private static final String KEY_OPAREAID = "Id";
	private static final String KEY_NAME = "Name";
	private static final String KEY_SORTORDER = "SortOrder";
	private static final String KEY_PROGRAMID = "ProgramId";

	private static final String TABLE_NAME = "Oparea";

	/**
	 * Id is a plain integer primary key without autoincrement, so the DTO's own Id becomes the row
	 * id through getContent.
	 */
	public static String createCmd = "create table " +
											TABLE_NAME + " (" +
											KEY_OPAREAID + " integer primary key, " +
											KEY_NAME + " text not null, " +
											KEY_SORTORDER + " integer, " +
											KEY_PROGRAMID + " integer);";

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
	
	/**
	 * Get all opAreas
	 * @param dbHelper
	 * @return opAreas list
	 */
	public static List<OpAreaMobileDTO> getOpAreas(SQLiteOpenHelper dbHelper)
	{
		// Rows come back ascending by SortOrder. Rows whose SortOrder is zero or below are read
		// but not added, so they never appear in the list.
		List<OpAreaMobileDTO> retVal = new ArrayList<OpAreaMobileDTO>();
		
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
							  OpAreaMobileDTO a = getOpAreaMobileDTO(c);
							  if (a.SortOrder>0){
								  retVal.add(a);
							  }							  
						} while (c.moveToNext());
					}
				}
				else
				{
					Log.v("OpAreaMobileDTOStorage", "getOpAreas(): db is NULL!!!");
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

	/**
	 * Get OpAreaId based on OpArea Name
	 * @param dbHelper
	 * @return OpAreaId or -1 if OpAreaName is not found
	 */
	public static int getOpAreaId(SQLiteOpenHelper dbHelper, String name)
	{
		// The result stays -1 when there is no match, the database is null or the query throws.
		int retVal = -1;
		
		synchronized(dbLock)
		{
			SQLiteDatabase db = null;
			Cursor c = null;
			
			try
			{
				db = getAvailableReadebledb(dbHelper);
				if (db != null)
				{	
					StringBuilder whereClause = new StringBuilder();
					whereClause.append(KEY_NAME);
					whereClause.append("= ?");					
					
					// The name is bound through the placeholder rather than placed in the SQL
					// text.
					String[] bindArgs = new String[] { name };					

					c = db.query(TABLE_NAME, null, whereClause.toString(), bindArgs, null, null, null);
					// Name is not declared unique, and with no ORDER BY the query does not fix
					// which matching row comes first. Only that first row's Id (column 0) is used.
					if (c != null && c.moveToFirst())
					{	
						retVal = c.getInt(0);
					}
				}
				else
				{
					Log.v("OpAreaMobileDTOStorage", "getOpAreaId(): db is NULL!!!");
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
	
	/**
	 * Get OpArea Name based on OpArea Id
	 * @param dbHelper
	 * @return OpArea Name  or empty string if there's no value for given Id
	 */
	public static String getOpAreaName(SQLiteOpenHelper dbHelper, int id)
	{
		// The result stays empty when there is no matching Id, the database is null or the query
		// throws.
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
					StringBuilder whereClause = new StringBuilder();
					whereClause.append(KEY_OPAREAID);
					whereClause.append("= ?");					
					
					// The id is bound as text, e.g. 7 becomes "7". The integer affinity of the Id
					// column still lets it match row 7.
					String[] bindArgs = new String[] { Integer.toString(id) };					

					c = db.query(TABLE_NAME, null, whereClause.toString(), bindArgs, null, null, null);
					if (c != null && c.moveToFirst())
					{	
						retVal = c.getString(1);
					}
				}
				else
				{
					Log.v("OpAreaMobileDTOStorage", "getOpAreaName(): db is NULL!!!");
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
	
	public static OpAreaMobileDTO getOpAreaMobileDTO(Cursor c)
	{
		OpAreaMobileDTO retVal = new OpAreaMobileDTO();
		
		// The indexes depend on the full-row cursor following createCmd column order.
		retVal.Id = c.getInt(0);
		retVal.Name = c.getString(1);
		retVal.SortOrder = c.getInt(2);
		retVal.ProgramId = c.getInt(3);
		
		return retVal;
	}	
	
	@Override
	public String[] getColumns() {
		return new String[] {
				KEY_OPAREAID,
				KEY_NAME, 	
				KEY_SORTORDER,
				KEY_PROGRAMID
				};
	}


	@Override
	public ContentValues getContent(BaseDTO obj) {
		OpAreaMobileDTO dto = (OpAreaMobileDTO)obj;
		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_OPAREAID, dto.Id);
		initialValues.put(KEY_NAME, dto.Name);
		initialValues.put(KEY_SORTORDER, dto.SortOrder);
		initialValues.put(KEY_PROGRAMID, dto.ProgramId);
		
		return initialValues;
	}


	@Override
	public String getKey() 
	{
		return KEY_OPAREAID;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}


	@Override
	public String[] getWhereArgs(BaseDTO obj) {
		// Returns null because getWhereClause embeds the id directly and has no placeholders.
		return null;
	}


	@Override
	public String getWhereClause(BaseDTO obj) {
		OpAreaMobileDTO dto = (OpAreaMobileDTO)obj;

		// For Id 7 this gives Id='7', which matches the integer key through SQLite's column
		// affinity.
		String retVal = KEY_OPAREAID + "=" + "'" + dto.Id+ "'";
		return retVal;
	}

}
