package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellevan.rdmscollect.objects.BaseDTO;
import com.vellevan.rdmscollect.objects.SBMDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * Storage for the SlotBinding table. The row key is assigned by SQLite, and lookups go by target
 * id and slot type id.
 */
public class SlotBindingMobileDTOStorage extends BaseDTOStorage{
	private static final String TABLE_NAME = "SlotBinding";
	private static final String KEY_SLOTBINDINGID = "SlotBindingId";
	private static final String KEY_TARGETID = "TargetId";
	private static final String KEY_REFSLOTTYPEID = "refSlotTypeId";
	private static final String KEY_SLOTEXPRESSION = "SlotExpression";
	/**
	 * Column order matters: the lookups below query with a null projection and read the expression
	 * by index 3. Inserting or reordering columns here breaks them.
	 */
	public static String createCmd = "create table " + TABLE_NAME + " (" +
			KEY_SLOTBINDINGID + " integer primary key autoincrement," +
			KEY_TARGETID + " integer not null," +
			KEY_REFSLOTTYPEID + " integer not null," +
			KEY_SLOTEXPRESSION + " text" + 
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
		SBMDTO dto = (SBMDTO)baseDTO;
	    ContentValues initialValues = new ContentValues();
	    // SlotBindingId is left out on purpose. It is an autoincrement key, so SQLite assigns it
	    // on insert.
	    initialValues.put(KEY_TARGETID, dto.Ti);
	    initialValues.put(KEY_REFSLOTTYPEID, dto.St);
	    initialValues.put(KEY_SLOTEXPRESSION, dto.Se);
	    
	    return initialValues;
	}
	
	/**
	 * Provides the table columns names
	 * @return - an array of columns.
	 */
	public String[] getColumns(){
		// Keep this in the same order as createCmd.
		String[] columns = { KEY_SLOTBINDINGID,  KEY_TARGETID,
				KEY_REFSLOTTYPEID, KEY_SLOTEXPRESSION};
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
		return KEY_SLOTBINDINGID;
	}

	/**
	 * Provides the where clause that can be used to retrieve records from the database.
	 * Example:   "field=? AND field2=? and field3=? ... etc".
	 * @param baseDTO - the record object for which the query is done.
	 * @return - the where clause to put into sql query.
	 */
	public String getWhereClause(BaseDTO baseDTO) {
		SBMDTO dto = (SBMDTO)baseDTO;
		// Values are written into the clause itself in quotes, so there are no ? placeholders.
		// getWhereArgs returns null to match that.
		return KEY_TARGETID + "='" + dto.Ti + "' AND " +  
			KEY_REFSLOTTYPEID + "='" + dto.St+ "'";
	}

	/**
	 * Provides the values for a where clause in order to retrieve records from the database. 
	 * @param baseDTO - the record object for which the query is done.
	 * @return - the array of values that match the where clause that was provided from {@link SlotBindingMobileDTOStorage#getWhereClause(BaseDTO)}.
	 */
	@Override
	public String[] getWhereArgs(BaseDTO baseDTO) {
		// Null because getWhereClause has no placeholders to bind.
		return null;
	}
	
	/**
	 * Provides a list of slot binding expressions. The expression is a hint as to what values need
	 * to be captured. This might contain (two or more) strings representing data to be stored into respective slots.
	 * @param dbHelper - the sql helper.
	 * @param slotType - the slot type concerned.
	 * @param targetId - the target the slot is associated with.
	 * @return - list of binding expressions.
	 */
	public static List<String> getSlotExpressions(SQLiteOpenHelper dbHelper, int slotType, int targetId) {
		// The list stays empty if there are no matching rows, no db is obtained, or the query
		// throws.
		List<String> retVal = new ArrayList<String>();
		Cursor c = null;
		SQLiteDatabase db = null;
		synchronized(dbLock){
			
			try{
				db = getAvailableReadebledb(dbHelper);
				if (db != null){
					StringBuilder whereClause = new StringBuilder();
					whereClause.append(KEY_REFSLOTTYPEID + "= ?");
					whereClause.append(" AND ");
					whereClause.append(KEY_TARGETID + "= ?");
					String[] bindArgs = new String[]{Integer.toString(slotType), Integer.toString(targetId)};
					// A null projection returns every column in table order, so index 3 is
					// SlotExpression.
					c = db.query(SlotBindingMobileDTOStorage.TABLE_NAME, null, whereClause.toString(), bindArgs, null, null, null);
					if (c != null && c.moveToFirst()) {
						do{
							// column 3 is the slot expression
							retVal.add(c.getString(3));
						}while(c.moveToNext());
					}
				}else{
					Log.v("SlotBindingMobileDTOStorage", "getSlotExpressions(): db is NULL!!!");
				}
			
			
			}catch(Exception e){
				e.printStackTrace();
			}
			// This runs after the catch, so the cursor is also closed when the query threw an
			// Exception.
			if (c != null)
				c.close();
			// The semaphore is released only when a db was obtained. The null-db path releases
			// nothing.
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
	 * Provides a slot binding expressions. The expression is a hint as to what values need
	 * to be captured. This might contain (two or more) strings representing data to be stored into respective slots.
	 * @param dbHelper - the sql helper.
	 * @param slotType - the slot type concerned.
	 * @param slotTarget - the target the slot is associated with.
	 * @return - the binding expression for the given slot.
	 */
	public static String getSlotExpression(SQLiteOpenHelper dbHelper, int slotType, int slotTarget){
		// Returns "" when there is no row, no db, or an error. Callers cannot tell these cases
		// apart from a stored empty expression.
		String retVal = "";
		Cursor c = null;
		SQLiteDatabase db = null;
		synchronized(dbLock){
			
			try{
				db = getAvailableReadebledb(dbHelper);
				if (db != null){
					StringBuilder whereClause = new StringBuilder();
					whereClause.append(SlotBindingMobileDTOStorage.KEY_REFSLOTTYPEID);
					whereClause.append("= ?");
					whereClause.append(" AND ");
					whereClause.append(SlotBindingMobileDTOStorage.KEY_TARGETID);
					whereClause.append("= ?");
					String[] bindArgs = new String[]{Integer.toString(slotType), Integer.toString(slotTarget)};
					c = db.query(SlotBindingMobileDTOStorage.TABLE_NAME, null, whereClause.toString(), bindArgs, null, null, null);
					// Only the first matching row is read. With no ORDER BY, which row comes first
					// when several match is not fixed.
					if (c != null && c.moveToFirst()) {
						// column 3 is the slot expression
						retVal = c.getString(3); 
					}
				}else{
					Log.v("SlotBindingMobileDTOStorage", "getSlotExpression(): db is NULL!!!");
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
