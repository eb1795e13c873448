package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellevan.rdmscollect.objects.BaseDTO;
import com.vellevan.rdmscollect.objects.refSlotTypeDTO;

/**
 * Storage for the refSlotType lookup table. Slot type ids come from the DTO.
 */
public class refSlotTypeDTOStorage extends BaseDTOStorage{
	private static final String TABLE_NAME = "refSlotType";
	private static final String KEY_REFSLOTTYPEID = "refSlotTypeId";
	private static final String KEY_REFQUESTIONTYPEID = "refQuestionTypeId";
	private static final String KEY_REFSLOTSCOPEID = "refSlotScopeId";
	private static final String KEY_SLOTNAME = "SlotName";
	/**
	 * refQuestionTypeId may be null, while refSlotScopeId may not. The column order fixes index 0
	 * as the id for getSlotTypeId.
	 */
	public static String createCmd = "create table " + TABLE_NAME + " (" +
			KEY_REFSLOTTYPEID + " integer primary key," +
			KEY_REFQUESTIONTYPEID + " integer," +
			KEY_REFSLOTSCOPEID + " integer not null," +
			KEY_SLOTNAME + " text" +  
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
	public ContentValues getContent(BaseDTO baseDTO){
		refSlotTypeDTO dto = (refSlotTypeDTO)baseDTO;
	    ContentValues initialValues = new ContentValues();
	   
	    // The key is supplied explicitly because the primary key is not autoincrement.
	    initialValues.put(KEY_REFSLOTTYPEID, dto.refSlotTypeId);
	    initialValues.put(KEY_REFQUESTIONTYPEID, dto.refQuestionTypeId);
	    initialValues.put(KEY_REFSLOTSCOPEID, dto.refSlotScopeId);
	    initialValues.put(KEY_SLOTNAME, dto.SlotName);
	    
	    return initialValues;
	}
	
	/**
	 * Provides the table columns names
	 * @return - an array of columns.
	 */
	public String[] getColumns(){
		String[] columns = { KEY_REFSLOTTYPEID,  KEY_REFQUESTIONTYPEID,
				KEY_REFSLOTSCOPEID, KEY_SLOTNAME};
		return columns;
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
	 * Provides the table name
	 * @return - the table name.
	 */
	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * Provides the table key
	 * @return - the table key.
	 */
	public String getKey() {
		return KEY_REFSLOTTYPEID;
	}

	/**
	 * Provides the where clause that can be used to retrieve records from the database.
	 * Example:   "field=? AND field2=? and field3=? ... etc".
	 * @param baseDTO - the record object for which the query is done.
	 * @return - the where clause to put into sql query.
	 */
	public String getWhereClause(BaseDTO baseDTO) {
		refSlotTypeDTO dto = (refSlotTypeDTO)baseDTO;
		// The id is written into the clause in quotes, so getWhereArgs returns null.
		return KEY_REFSLOTTYPEID + "='" + dto.refSlotTypeId + "'";
	}

	/**
	 * Provides the values for a where clause in order to retrieve records from the database. 
	 * @param baseDTO - the record object for which the query is done.
	 * @return - the array of values that match the where clause that was provided from {@link refSlotTypeDTOStorage#getWhereClause(BaseDTO)}.
	 */
	@Override
	public String[] getWhereArgs(BaseDTO baseDTO) {
		return null;
	}

	/**
	 * Provides the slot type id for the given scope and slot name.
	 * @param dbHelper - the sql helper.
	 * @param slotScopeId - the slot scope id.
	 * @param slotName - the slot name.
	 * @return - the slot type id, or -1 if none is found.
	 */
	public static int getSlotTypeId(SQLiteOpenHelper dbHelper, int slotScopeId, String slotName){
		// Stays -1 when no row matches, no db is obtained, or the query throws.
		int retVal = -1;
		Cursor c = null;
		SQLiteDatabase db = null;
		synchronized(dbLock){
			
			try{
				db = getAvailableReadebledb(dbHelper);
				if (db != null){
					StringBuilder whereClause = new StringBuilder();
					whereClause.append(KEY_REFSLOTSCOPEID + "= ?");
					whereClause.append(" AND ");
					whereClause.append(KEY_SLOTNAME + "= ?");
					// Android rejects a null bind value. A null slotName therefore throws here,
					// and the catch turns that into -1.
					String[] bindArgs = new String[]{Integer.toString(slotScopeId), slotName};
					// If several rows share the scope and name, the id comes from the first row
					// returned.
					c = db.query(TABLE_NAME, null, whereClause.toString(), bindArgs, null, null, null);
					if (c != null && c.moveToFirst()) {
						// column 0 is the slot type id
						retVal = c.getInt(0);
					}
				}else{
					Log.v("refSlotTypeDTOStorage", "getSlotTypeId(): db is NULL!!!");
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
}
