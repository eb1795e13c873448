package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellevan.rdmscollect.objects.BaseDTO;
import com.vellevan.rdmscollect.objects.refSlotScopeDTO;

/**
 * Storage for the refSlotScope lookup table. The id comes from the DTO, not from SQLite.
 */
public class refSlotScopeDTOStorage extends BaseDTOStorage{
	private static final String TABLE_NAME = "refSlotScope";
	private static final String KEY_REFSLOTSCOPEID = "refSlotScopeId";
	private static final String KEY_DESCRIPTION = "Description";
	/**
	 * The primary key is not autoincrement, so every row must carry its own refSlotScopeId from
	 * getContent.
	 */
	public static String createCmd = "create table " + TABLE_NAME + " (" +
			KEY_REFSLOTSCOPEID + " integer primary key," +
			KEY_DESCRIPTION + " text" + 
	");";
	
	/**
	 * Creates the sql db table.
	 * @param db - sql db.
	 */
	public static void createDBTable(SQLiteDatabase db){
		dbCreate(db, createCmd);
	}
	
	
	 /**
	  * Provides content values that will be used in storing the object into the database.
	  * @param baseDTO - the object to store.
	  * @return - content values.
	  */
	@Override
	public ContentValues getContent(BaseDTO baseDTO) {
		refSlotScopeDTO dto = (refSlotScopeDTO)baseDTO;
	    ContentValues initialValues = new ContentValues();
	    initialValues.put(KEY_REFSLOTSCOPEID, dto.refSlotScopeId);
	    initialValues.put(KEY_DESCRIPTION, dto.Description);
	    
	    return initialValues;
	}
	
	/**
	 * Provides the table columns names
	 * @return - an array of columns.
	 */
	@Override
	public String[] getColumns() {
		String[] columns = { KEY_REFSLOTSCOPEID,  KEY_DESCRIPTION};
		return columns;
	}

	/**
	 * Provides the table name
	 * @return - the table name.
	 */
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * Provides the table key
	 * @return - the table key.
	 */
	@Override
	public String getKey() {
		return KEY_REFSLOTSCOPEID;
	}

	/**
	 * Provides the where clause that can be used to retrieve records from the database.
	 * Example:   "field=? AND field2=? and field3=? ... etc".
	 * @param baseDTO - the record object for which the query is done.
	 * @return - the where clause to put into sql query.
	 */
	@Override
	public String getWhereClause(BaseDTO baseDTO) {
		refSlotScopeDTO dto = (refSlotScopeDTO)baseDTO;
		// The id is written into the clause inline, which is why getWhereArgs returns null.
		return KEY_REFSLOTSCOPEID + "='" + dto.refSlotScopeId + "'";
	}

	/**
	 * Provides the values for a where clause in order to retrieve records from the database. 
	 * @param baseDTO - the record object for which the query is done.
	 * @return - the array of values that match the where clause that was provided from {@link refSlotScopeDTOStorage#getWhereClause(BaseDTO)}.
	 */
	@Override
	public String[] getWhereArgs(BaseDTO baseDTO) {
		return null;
	}
	
	/**
	 * Removes all the stored data from the table.
	 * @param dbIndexHelper - sqlite db.
	 * @return - true for successful run.
	 */
	public static boolean clearDBTable(SQLiteOpenHelper dbIndexHelper){
		return dbDeleteAll(dbIndexHelper, TABLE_NAME);
	}
	
	/**
	 * Provides the slot scope id based on the slot scope description.
	 * @param dbHelper - the sql helper.
	 * @param slotDesc - the scope description.
	 * @return - the scope id.
	 */
	public static int getSlotScopeIdByDesc(SQLiteOpenHelper dbHelper, String slotDesc){
		// Stays -1 when no description matches, no db is obtained, or the query throws.
		int retVal = -1;
		Cursor c = null;
		SQLiteDatabase db = null;
		synchronized(dbLock){
			
			try{
				db = getAvailableReadebledb(dbHelper);
				if (db != null){
					StringBuilder whereClause = new StringBuilder();
					whereClause.append(KEY_DESCRIPTION + "= ?");
					String[] bindArgs = new String[]{slotDesc};
					// Description is not a unique column. If it repeats, the id comes from the
					// first row returned. With a null projection, column 0 is the id.
					c = db.query(TABLE_NAME, null, whereClause.toString(), bindArgs, null, null, null);
					if (c != null && c.moveToFirst()) {
						// column 0 is the scope id
						retVal = c.getInt(0);
					}
				}else{
					Log.v("refSlotScopeDTOStorage", "getSlotScopeIdByDesc(): db is NULL!!!");
				}
			
			
			}catch(Exception e){
				e.printStackTrace();
			}
			if (c != null)
				c.close();
			if (db != null){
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
	 * Provides the slot description based on the scope id.
	 * @param dbHelper - the sql helper.
	 * @param scopeId - the scope Id.
	 * @return - the scope description.
	 */
	public static String getSlotDescByScopeId(SQLiteOpenHelper dbHelper, int scopeId){
		// Returns "" when the id is absent, no db is obtained, or the query throws.
		String retVal = "";
		Cursor c = null;
		SQLiteDatabase db = null;
		synchronized(dbLock){
			
			try{
				// The db is taken through the writable accessor. The release below follows the
				// same rule as the readable lookups: only when db is non-null.
				db = getAvailableWriteabledb(dbHelper);
				if (db != null){
					StringBuilder whereClause = new StringBuilder();
					whereClause.append(KEY_REFSLOTSCOPEID + "= ?");
					String[] bindArgs = new String[]{Integer.toString(scopeId)};
					// With a null projection, index 1 is Description, following the createCmd
					// order.
					c = db.query(TABLE_NAME, null, whereClause.toString(), bindArgs, null, null, null);
					if (c != null && c.moveToFirst()) {
						// column 1 is the description
						retVal = c.getString(1);
					}
				}else{
					Log.v("refSlotScopeDTOStorage", "getSlotDescByScopeId(): db is NULL!!!");
				}
			
			
			}catch(Exception e){
				e.printStackTrace();
			}
			// Closed after the catch, so this also runs when the query threw an Exception.
			if (c != null)
				c.close();
			if (db != null){
				try {
					releaseSemaphore(dbHelper);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return retVal;
	}

}
