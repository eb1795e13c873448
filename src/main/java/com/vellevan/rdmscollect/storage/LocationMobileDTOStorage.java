/*
 * Maps LocationMobileDTO objects to and from a five-column SQLite Location table and offers static
 * reads over it. The overrides give BaseDTOStorage the table name, key column, column list,
 * content values and a where clause, while the static methods create, clear and query the table
 * directly. Each static read takes dbLock, gets a readable database from getAvailableReadebledb
 * and reads through a Cursor. It then closes the cursor, and calls releaseSemaphore only if a
 * database was obtained. Fixed cursor indexes 0 to 4 rely on the column order in createCmd.
 */
package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellevan.rdmscollect.objects.BaseDTO;
import com.vellevan.rdmscollect.objects.LocationMobileDTO;

import java.util.ArrayList;
import java.util.List;

public class LocationMobileDTOStorage extends BaseDTOStorage {

	/** Fields **/
	private static final String TABLE_NAME = "Location";
	
	private static final String KEY_LOCATIONID = "LocationId";
	private static final String KEY_REFLOCATIONTYPEID = "refLocationTypeId";
	private static final String KEY_NAME = "Name";
	private static final String KEY_DESCRIPTION = "Description";
	private static final String KEY_SORTORDER = "SortOrder";

    /**
     * Queries here pass null for columns, which returns every column in this creation order, so
     * moving a column shifts the indexes used by getLocationMobileDTO and the two lookups.
     */
    public static String createCmd = "create table " + TABLE_NAME + " ("
		+ KEY_LOCATIONID + " integer primary key autoincrement,"
		+ KEY_REFLOCATIONTYPEID + " integer,"
		+ KEY_NAME + " text not null,"
		+ KEY_DESCRIPTION + " text,"
		+ KEY_SORTORDER + " integer"
		+ ");";

    public LocationMobileDTOStorage() {
    	super();
    }

	@Override
	public String[] getColumns() {
		return new String[] {  
				KEY_LOCATIONID, 
	    		KEY_REFLOCATIONTYPEID, 
	    		KEY_NAME, 
	    		KEY_DESCRIPTION, 
	    		KEY_SORTORDER 
		};
	}
    
	public static void createDBTable(SQLiteDatabase db){
		dbCreate(db, createCmd);
	}
	
	public static boolean clearDBTable(SQLiteOpenHelper dbHelper){
		return dbDeleteAll(dbHelper, TABLE_NAME);
	}
	
	/**
	 * Returns the locations with a positive sort order, ordered by sort order.
	 */
    public static List<LocationMobileDTO> getLocations(SQLiteOpenHelper dbHelper){		
		List<LocationMobileDTO> retVal = new ArrayList<LocationMobileDTO>();
		Cursor c = null;
		SQLiteDatabase db = null;
        // The whole read, including cleanup, happens while holding dbLock, so the semaphore is
        // released before another read synchronised on dbLock can start.
        synchronized(dbLock)
        {
        	try
			{
				db = getAvailableReadebledb(dbHelper);
				if (db != null)
				{
					 // SortOrder as orderBy sorts ascending, and rows with SortOrder zero or below
					 // are dropped after reading; for stored sort orders 0, 2, 1 the list holds
					 // the rows with 1 then 2.
					 c = db.query(TABLE_NAME, null, null, null, null, null, KEY_SORTORDER);
					 if ((c != null) && (c.moveToFirst()))// checking if it contains records
					 {
						 do
						 {
							 LocationMobileDTO data = getLocationMobileDTO(c);
							 if (data.SortOrder > 0){  // skip entries without a positive sort order
								 retVal.add(data);
							 }
						 } while (c.moveToNext());
					 }
				}
				else
				{
					Log.v("LocationMobileDTOStorage", "getLocations(): db is NULL!!!");  
				}
			} catch (Exception ex)
			{
				// The rows gathered before the failure are still returned, so callers get a
				// partial or empty list instead of an exception.
				ex.printStackTrace();
			}
        	
    		if (c != null)
    			c.close();
			// Release happens only when getAvailableReadebledb returned a database.
			if(db != null)
			{
				try
				{
					releaseSemaphore(dbHelper);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
        } //syncronized closeing    	
        return retVal;
	}
	
	/**
	 * Matches Name exactly through a bound parameter and returns column 0, the LocationId column,
	 * of the first matching row; -1 means no match, no database or a caught failure.
	 */
	public static int  getLocationTypeId(SQLiteOpenHelper dbHelper, String Name)
	{
		int retVal = -1;
		Cursor c = null;
		SQLiteDatabase db = null;
        synchronized(dbLock)
        {
			try
			{
				db = getAvailableReadebledb(dbHelper);
				if (db != null)
				{
					StringBuilder where = new StringBuilder();
					where.append(KEY_NAME);
					where.append("= ?");
					String[] whereargs = new String[1];
					whereargs[0] = Name; 
					c = db.query(TABLE_NAME, null, where.toString(), whereargs, null, null, null);
					if ((c != null) && (c.moveToFirst()))
					{
						retVal = c.getInt(0);	
					}
				}
				else
				{
					Log.v("LocationMobileDTOStorage", "getLocationTypeId(): db is NULL!!!");  
				}
			} 
			catch (Exception ex)
			{
				ex.printStackTrace();
			} 
						
			if (c != null)
				c.close();
			if(db != null)
			{
				try
				{
					releaseSemaphore(dbHelper);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
	        return retVal;
        } //syncronized closeing    	
    }
	
	/**
	 * Binds id as text, so id 5 runs LocationId= ? with "5", and returns Name from column 2; an
	 * empty string means not found, no database or a caught failure.
	 */
	public static String  getLocationTypeName(SQLiteOpenHelper dbHelper, int id)
	{
		String retVal = "";
		Cursor c = null;
		SQLiteDatabase db = null;
        synchronized(dbLock)
        {
			try
			{
				db = getAvailableReadebledb(dbHelper);
				if (db != null)
				{
					StringBuilder where = new StringBuilder();
					where.append(KEY_LOCATIONID);
					where.append("= ?");
					String[] whereargs = new String[1];
					whereargs[0] = Integer.toString(id); 
					c = db.query(TABLE_NAME, null, where.toString(), whereargs, null, null, null);
					if ((c != null) && (c.moveToFirst()))
					{
						retVal = c.getString(2);	
					}
				}
				else
				{
					Log.v("LocationMobileDTOStorage", "getLocationTypeName(): db is NULL!!!");  
				}
			} 
			catch (Exception ex)
			{
				ex.printStackTrace();
			} 
			
			if (c != null)
				c.close();
			if(db != null)
			{
				try
				{
					releaseSemaphore(dbHelper);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

	        return retVal;
        } //syncronized closeing    	
    }

	/**
	 * Reads the current row by index, so the cursor must carry all five columns in table order; if
	 * a read throws, the remaining fields keep their defaults and the partly filled object is
	 * still returned.
	 */
	public static LocationMobileDTO getLocationMobileDTO(Cursor c){
		LocationMobileDTO retVal = new LocationMobileDTO();
		try {
			retVal.LocationId = c.getInt(0);
			retVal.refLocationTypeId = c.getInt(1);
			retVal.Name = c.getString(2);
			retVal.Description = c.getString(3);
			retVal.SortOrder = c.getInt(4); 
		} catch (Exception ex){
			
		}
		return retVal;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public String getKey() {
		return KEY_LOCATIONID;
	}
	
	@Override
	public ContentValues getContent(BaseDTO DTO) {
		LocationMobileDTO data = (LocationMobileDTO)DTO;
		
		ContentValues initialValues = new ContentValues();
		
		// The key is written explicitly, so stored rows keep the DTO's LocationId rather than an
		// autoincrement value.
		initialValues.put(KEY_LOCATIONID, data.LocationId);
		initialValues.put(KEY_REFLOCATIONTYPEID, data.refLocationTypeId);
		initialValues.put(KEY_NAME, data.Name);
		initialValues.put(KEY_DESCRIPTION, data.Description);
		initialValues.put(KEY_SORTORDER, data.SortOrder);
        
		return initialValues;
	}

	@Override
	public String getWhereClause(BaseDTO DTO) {
		LocationMobileDTO data = (LocationMobileDTO)DTO;
		
		// Embeds the id inline and quoted, for example LocationId='12', which is why getWhereArgs
		// returns null.
		return KEY_LOCATIONID + "='" + data.LocationId + "'";
	}

	@Override
	public String[] getWhereArgs(BaseDTO DTO) {
		return null;
	}

}
