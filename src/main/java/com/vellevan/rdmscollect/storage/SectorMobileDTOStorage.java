/*
 * Persists sectors in the Sector SQLite table and looks up a sector's name or program by id. The
 * instance methods give BaseDTOStorage the table, key, columns, row values and row filter for one
 * sector. Each static lookup synchronizes on dbLock and gets a readable database. It then reads
 * the first matching row and calls releaseSemaphore when a database was obtained.
 */
package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellevan.rdmscollect.objects.BaseDTO;
import com.vellevan.rdmscollect.objects.SectorMobileDTO;

public class SectorMobileDTOStorage extends BaseDTOStorage {
	
	private static final String KEY_SECTORID = "Id";
	private static final String KEY_NAME = "Name";
	private static final String KEY_PROGRAMID = "ProgramId";
	private static final String KEY_ICON = "Icon";
	private static final String KEY_SORTORDER = "SortOrder";
	
	private static final String TABLE_NAME = "Sector";
	/**
	 * Id is a plain primary key without autoincrement, so getContent writes the DTO's own Id into
	 * it.
	 */
	public static String createCmd = "create table " + TABLE_NAME + " ( " +
			KEY_SECTORID + " integer primary key, " +
		    KEY_NAME + " text not null, " +
		    KEY_PROGRAMID + " integer, " +
		    KEY_ICON + " text, " +
		    KEY_SORTORDER + " integer);";
		    
	/**
	 * Rows are matched by Id, with the value placed inside the clause in quotes, so getWhereArgs
	 * returns null.
	 */
	public String getWhereClause(BaseDTO obj){
		SectorMobileDTO dto = (SectorMobileDTO)obj;
		return KEY_SECTORID + "='" +dto.Id + "'";
	}
	public String[] getWhereArgs(BaseDTO obj){
		return null;
	}
	public String getTableName() { return TABLE_NAME; }
	public String getKey(){ return KEY_SECTORID;}
	public String [] getColumns(){
		return new String [] { KEY_SECTORID,
				               KEY_NAME,
				               KEY_PROGRAMID,
				               KEY_ICON,
				               KEY_SORTORDER};
	}
	
	public ContentValues getContent(BaseDTO obj) {
		SectorMobileDTO dto = (SectorMobileDTO)obj;
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SECTORID, dto.Id);    		 	 
		initialValues.put(KEY_NAME, dto.Name);
		initialValues.put(KEY_PROGRAMID, dto.ProgramId);
		initialValues.put(KEY_ICON, dto.Icon);
		initialValues.put(KEY_SORTORDER, dto.SortOrder);
		return initialValues;
	}
	
	/**
	 * Reads the name from position 1 of a select * row, which relies on Name being the second
	 * column in createCmd. Returns an empty string when no row matches, no database is available
	 * or the query fails.
	 */
	public static String getSectorName(SQLiteOpenHelper dbHelper, int sectorId)
	{
		String retVal = "";
		Cursor c = null;
		SQLiteDatabase db = null;
		synchronized (dbLock) {
			try {
				db = getAvailableReadebledb(dbHelper);
				if(db != null)
				{
					c = db.rawQuery("select * from " + TABLE_NAME + " where "+KEY_SECTORID + "=" + sectorId, null);
					if (c != null) {
						if (c.moveToFirst()) {
							retVal = c.getString(1);
						} 
					}
				}
				else
				{
					Log.v("SectorMobileDTOStorage","getSectorName(): db is NULL!!!");
				} // end else of if(db != null)
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			
			if (c != null) {
				c.close();
			}
			
			if(db != null)
			{
				try {
					releaseSemaphore(dbHelper);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return retVal;
	}
		
	/**
	 * Reads ProgramId from position 2 of the sector's select * row. Returns -1 when the sector is
	 * not found, no database is available or the query fails.
	 */
	public static int getSectorProgram(SQLiteOpenHelper dbHelper, int sectorId)
	{
		int retVal = -1;
		Cursor c = null;
		SQLiteDatabase db = null;
		synchronized (dbLock) {
			try {
				db = getAvailableReadebledb(dbHelper);
				if(db != null)
				{
					c = db.rawQuery("select * from " + TABLE_NAME + " where "+KEY_SECTORID + "=" + sectorId, null);
					if (c != null) {
						if (c.moveToFirst()) {
							retVal = c.getInt(2);
						} 
					}
				}
				else
				{
					Log.v("SectorMobileDTOStorage","getSectorProgram(): db is NULL!!!");
				} // end else of if(db != null)
				
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			
			if (c != null) {
				c.close();
			}
			if(db != null)
			{
				try {
					releaseSemaphore(dbHelper);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return retVal;
	}
	
	public static void createDBTable(SQLiteDatabase db)
	{
		dbCreate(db, createCmd);
	}
	
	public static boolean clearDBTable(SQLiteOpenHelper dbHelper)
	{
		return dbDeleteAll(dbHelper, TABLE_NAME);
	}
}
