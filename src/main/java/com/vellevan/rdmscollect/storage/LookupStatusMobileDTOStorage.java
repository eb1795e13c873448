/*
 * Maps LookupStatusMobileDTO objects to a SQLite LookupStatus table. It gives BaseDTOStorage the
 * table name, key column, column list, content values and a where clause, and has static methods
 * to create the table or delete all of its rows.
 */
package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vellevan.rdmscollect.objects.BaseDTO;
import com.vellevan.rdmscollect.objects.LookupStatusMobileDTO;

public class LookupStatusMobileDTOStorage extends BaseDTOStorage {
	
	/** Fields **/
	private static final String TABLE_NAME = "LookupStatus";
	
	private static final String KEY_LOOKUPSTATUSID = "LookupStatusId";
	private static final String KEY_ASSESSMENTID = "AssessmentId";
	private static final String KEY_STATUS = "Status";
	private static final String KEY_DESCRIPTION = "Description";

    /**
     * Every column except the autoincrement key accepts null.
     */
    public static String createCmd = "create table " + TABLE_NAME + " ("
		+ KEY_LOOKUPSTATUSID + " integer primary key autoincrement, "
		+ KEY_ASSESSMENTID + " integer, "
		+ KEY_STATUS + " text, " 
		+ KEY_DESCRIPTION + " text"
		+ ");";
    
    public static void createDBTable(SQLiteDatabase db){
		dbCreate(db, createCmd);
	}
	
	public static boolean clearDBTable(SQLiteOpenHelper dbHelper){
		return dbDeleteAll(dbHelper, TABLE_NAME);
	}
	
	@Override
	public String[] getColumns() {
		return new String[] {  
				KEY_LOOKUPSTATUSID,
				KEY_ASSESSMENTID,
				KEY_STATUS 
		};
	}
	
	@Override
	public ContentValues getContent(BaseDTO DTO) {
		LookupStatusMobileDTO data = (LookupStatusMobileDTO)DTO;
		
		ContentValues initialValues = new ContentValues();
		
		// The primary key is written along with the other three columns, so stored rows keep the
		// DTO's LookupStatusId instead of a generated one.
		initialValues.put(KEY_LOOKUPSTATUSID, data.LookupStatusId);
		initialValues.put(KEY_ASSESSMENTID, data.AssessmentId);
		initialValues.put(KEY_STATUS, data.Status);
		initialValues.put(KEY_DESCRIPTION, data.Description);

		return initialValues;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public String getKey() {
		return KEY_LOOKUPSTATUSID;
	}

	@Override
	public String getWhereClause(BaseDTO DTO) {
		LookupStatusMobileDTO data = (LookupStatusMobileDTO)DTO;
		
		// Matches the primary key with an inline quoted value, for example LookupStatusId='4', so
		// getWhereArgs has nothing to bind and returns null.
		return KEY_LOOKUPSTATUSID + "='" + data.LookupStatusId + "'";
	}

	@Override
	public String[] getWhereArgs(BaseDTO DTO) {
		return null;
	}

}
