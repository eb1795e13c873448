/*
 * Maps QuestionBranchMobileDTO objects to the QuestionBranch table, storing an answer id, a
 * question id and a HideId per row. It offers only table creation and clearing plus the base-class
 * hooks; no reads are defined here.
 */
package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vellevan.rdmscollect.objects.BaseDTO;
import com.vellevan.rdmscollect.objects.QuestionBranchMobileDTO;

public class QuestionBranchMobileDTOStorage extends BaseDTOStorage{

	private static final String KEY_QUESTIONBRANCHID = "Id";
	private static final String KEY_ANSWERID = "AnswerId";
	private static final String KEY_QUESTIONID = "QuestionId";
	private static final String KEY_SHIDEID = "HideId";

	private static final String TABLE_NAME = "QuestionBranch";

	/**
	 * The Id column autoincrements, but getContent always supplies the DTO's Id, so rows keep the
	 * ids carried by the DTOs.
	 */
	public static String createCmd = "create table " +
									TABLE_NAME + " (" +
									KEY_QUESTIONBRANCHID + " integer primary key autoincrement, " +
									KEY_ANSWERID + " integer, " +
									KEY_QUESTIONID + " integer, " +
									KEY_SHIDEID + " integer);";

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

	@Override
	public String[] getColumns() {
		return new String[] {
				KEY_QUESTIONBRANCHID,
				KEY_ANSWERID, 	
				KEY_QUESTIONID,
				KEY_SHIDEID
				};
	}


	@Override
	public ContentValues getContent(BaseDTO obj) {
		QuestionBranchMobileDTO dto = (QuestionBranchMobileDTO)obj;
		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_QUESTIONBRANCHID, dto.Id);
		initialValues.put(KEY_ANSWERID, dto.AnswerId);
		initialValues.put(KEY_QUESTIONID, dto.QuestionId);
		initialValues.put(KEY_SHIDEID, dto.HideId);
		
		return initialValues;
	}


	@Override
	public String getKey() 
	{
		return KEY_QUESTIONBRANCHID;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}


	@Override
	public String[] getWhereArgs(BaseDTO obj) {
		return null;
	}


	@Override
	public String getWhereClause(BaseDTO obj) {
		QuestionBranchMobileDTO dto = (QuestionBranchMobileDTO)obj;

		// For Id 9 this gives Id='9', matching the integer key through SQLite's column affinity.
		String retVal = KEY_QUESTIONBRANCHID + "=" + "'" + dto.Id+ "'";
		return retVal;
	}

}
