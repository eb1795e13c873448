/*
 * Maps LookupMobileDTO objects to a SQLite Lookup table of key and value text with a status id. It
 * supplies the table name, key column, column list, content values and where clause to
 * BaseDTOStorage. The static createDBTable and clearDBTable methods create the table from
 * createCmd or delete all of its rows.
 */
package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vellevan.rdmscollect.objects.BaseDTO;
import com.vellevan.rdmscollect.objects.LookupMobileDTO;

public class LookupMobileDTOStorage extends BaseDTOStorage
{
	
	private static final String TABLE_NAME = "Lookup";
	
	private static final String KEY_LOOKUPID = "LookupId";
	private static final String KEY_LOOKUPSTATUSID = "LookupStatusId";
	private static final String KEY_KEY = "Key";
	private static final String KEY_VALUE = "Value";

	/**
	 * Key and Value are declared not null, so storing a DTO whose Key or Value is null fails the
	 * constraint.
	 */
	public static String createCmd = "create table " + TABLE_NAME + " ("
			+ KEY_LOOKUPID + " integer primary key autoincrement, "
			+ KEY_LOOKUPSTATUSID + " integer, " 
			+ KEY_KEY + " text not null, " 
			+ KEY_VALUE + " text not null"
			+ ");";

	public LookupMobileDTOStorage()
	{

	}
	
	@Override
	public String[] getColumns()
	{
		return new String[] {
				KEY_LOOKUPID, 
				KEY_LOOKUPSTATUSID,
	    		KEY_KEY, 
	    		KEY_VALUE
		};
	}
	
	public static void createDBTable(SQLiteDatabase db){
		dbCreate(db, createCmd);
	}
	
	public static boolean clearDBTable(SQLiteOpenHelper dbHelper){
		return dbDeleteAll(dbHelper, TABLE_NAME);
	}
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public String getKey() {
		return KEY_LOOKUPID;
	}
	
	@Override
	public ContentValues getContent(BaseDTO DTO) {
		LookupMobileDTO data = (LookupMobileDTO)DTO;
		
		ContentValues initialValues = new ContentValues();
		
		initialValues.put(KEY_LOOKUPID, data.LookupId);
		initialValues.put(KEY_LOOKUPSTATUSID, data.LookupStatusId);
		initialValues.put(KEY_KEY, data.Key);
		initialValues.put(KEY_VALUE, data.Value);
		
		return initialValues;
	}

	@Override
	public String getWhereClause(BaseDTO DTO) {
		LookupMobileDTO data = (LookupMobileDTO)DTO;
		
		// Produces an inline clause such as LookupId='3'; nothing is bound, so getWhereArgs
		// returns null.
		return KEY_LOOKUPID + "='" + data.LookupId + "'";
	}

	@Override
	public String[] getWhereArgs(BaseDTO DTO) {
		return null;
	}
}
