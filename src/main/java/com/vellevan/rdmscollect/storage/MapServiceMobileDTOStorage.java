/*
 * Stores map service settings such as URL, zoom range, tile size and projection in a
 * fifteen-column SQLite MapService table and reads them back as MapServiceMobileDTO objects. The
 * overrides give BaseDTOStorage the table name, key, column list, content values and where clause,
 * and static methods create or clear the table. getAllMapServices queries an explicit column array
 * under dbLock and converts each row with getMapServiceDTO. Afterwards it closes the cursor and
 * releases the semaphore.
 */
package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellevan.rdmscollect.objects.BaseDTO;
import com.vellevan.rdmscollect.objects.MapServiceMobileDTO;

import java.util.ArrayList;
import java.util.List;

public class MapServiceMobileDTOStorage extends BaseDTOStorage
{
	
	/** Fields **/
	private static final String TABLE_NAME = "MapService";
	
	private static final String KEY_MAPSERVICEID = "Id";
	private static final String KEY_NAME = "Name";
	private static final String KEY_PROVIDER = "Provider";
	private static final String KEY_DISPLAY = "Display";
	private static final String KEY_URL = "URL";
	private static final String KEY_MINZOOM = "MinZoom";
	private static final String KEY_MAXZOOM = "MaxZoom";
	private static final String KEY_TILEWIDTH = "TileWidth";
	private static final String KEY_TILEHEIGHT = "TileHeight";
	private static final String KEY_ORIGIN = "Origin";
	private static final String KEY_EXTENT = "Extent";
	private static final String KEY_ZOOMS = "Zooms";
	private static final String KEY_EXTENSION = "Extension";
	private static final String KEY_PROJECTION = "Projection";
	private static final String KEY_ENABLED = "Enabled";

	public static String createCmd = "create table " + TABLE_NAME + " ("
			+ KEY_MAPSERVICEID + " integer primary key autoincrement, "
			+ KEY_NAME + " text, "
			+ KEY_PROVIDER + " text, "
			+ KEY_DISPLAY + " text, "
			+ KEY_URL + " text, "
			+ KEY_MINZOOM + " integer, "
			+ KEY_MAXZOOM + " integer, "
			+ KEY_TILEWIDTH + " integer, "
			+ KEY_TILEHEIGHT + " integer, "
			+ KEY_ORIGIN + " text, "
			+ KEY_EXTENT + " text, "
			+ KEY_ZOOMS + " text, "
			+ KEY_EXTENSION + " text, "
			+ KEY_PROJECTION + " text, "
			+ KEY_ENABLED + " boolean"
			+ ");";
	
	@Override
	public String[] getColumns()
	{
		return new String[] {  
				KEY_MAPSERVICEID, 
				KEY_NAME, 
				KEY_PROVIDER,
				KEY_DISPLAY,
				KEY_URL,
				KEY_MINZOOM,
				KEY_MAXZOOM,
				KEY_TILEWIDTH,
				KEY_TILEHEIGHT,
				KEY_ORIGIN,
				KEY_EXTENT,
				KEY_ZOOMS,
				KEY_EXTENSION,
				KEY_PROJECTION,
				KEY_ENABLED
		};
	}
	
	public static void createDBTable(SQLiteDatabase db)
	{
		dbCreate(db, createCmd);
	}
	
	public static boolean clearDBTable(SQLiteOpenHelper dbHelper)
	{
		return dbDeleteAll(dbHelper, TABLE_NAME);
	}
	
	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}
	
	@Override
	public String getKey()
	{
		return KEY_MAPSERVICEID;
	}
	
	@Override
	public ContentValues getContent(BaseDTO DTO)
	{
		MapServiceMobileDTO data = (MapServiceMobileDTO) DTO;
			
		ContentValues initialValues = new ContentValues();
		
		initialValues.put(KEY_MAPSERVICEID, data.Id);
		initialValues.put(KEY_NAME, data.Name);
		initialValues.put(KEY_PROVIDER, data.Provider);
		initialValues.put(KEY_DISPLAY, data.Display);
		initialValues.put(KEY_URL, data.URL);
		initialValues.put(KEY_MINZOOM, data.MinZoom);
		initialValues.put(KEY_MAXZOOM, data.MaxZoom);
		initialValues.put(KEY_TILEWIDTH, data.TileWidth);
		initialValues.put(KEY_TILEHEIGHT, data.TileHeight);
		initialValues.put(KEY_ORIGIN, data.Origin);
		initialValues.put(KEY_EXTENT, data.Extent);
		initialValues.put(KEY_ZOOMS, data.Zooms);
		initialValues.put(KEY_EXTENSION, data.Extension);
		initialValues.put(KEY_PROJECTION, data.Projection);
		// SQLite keeps the boolean as an integer 1 or 0, which getMapServiceDTO turns back into
		// true when it is greater than 0.
		initialValues.put(KEY_ENABLED, data.Enabled);

		return initialValues;
	}
	
	@Override
	public String getWhereClause(BaseDTO DTO)
	{
		MapServiceMobileDTO data = (MapServiceMobileDTO) DTO;
		
		// Inline quoted key such as Id='2'; getWhereArgs returns null because nothing is bound.
		return KEY_MAPSERVICEID + "='" + data.Id + "'";
	}
	
	@Override
	public String[] getWhereArgs(BaseDTO DTO)
	{
		return null;
	}
	
  /**
	 * Returns all stored map services.
	 */
    public static List<MapServiceMobileDTO> getAllMapServices(SQLiteOpenHelper dbHelper){		
		List<MapServiceMobileDTO> retVal = new ArrayList<MapServiceMobileDTO>();
		Cursor c = null;
		SQLiteDatabase db = null;
        synchronized(dbLock)
        {
        	try
			{
        		// Naming the columns fixes their cursor order to the indexes 0 to 14 that
        		// getMapServiceDTO reads, so this array and that method must change together.
        		String dbColumns[] = new String[] {
        				KEY_MAPSERVICEID, 
        				KEY_NAME, 
        				KEY_PROVIDER,
        				KEY_DISPLAY,
        				KEY_URL,
        				KEY_MINZOOM,
        				KEY_MAXZOOM,
        				KEY_TILEWIDTH,
        				KEY_TILEHEIGHT,
        				KEY_ORIGIN,
        				KEY_EXTENT,
        				KEY_ZOOMS,
        				KEY_EXTENSION,
        				KEY_PROJECTION,
        				KEY_ENABLED
        		};
				db = getAvailableReadebledb(dbHelper);
				if (db != null)
				{
					 // With no selection or orderBy, every row comes back in the order SQLite
					 // yields.
					 c = db.query(TABLE_NAME, dbColumns, null, null, null, null, null);
					 if ((c != null) && (c.moveToFirst()))// checking if it contains records
					 {
						 do
						 {
							 MapServiceMobileDTO data = getMapServiceDTO(c);
							 retVal.add(data);
						 } while (c.moveToNext());
					 }
				}
				else
				{
					Log.v("MapServiceMobileDTOStorage", "getMapService(): db is NULL!!!");  
				}
			} catch (Exception ex)
			{
				// A failure partway through leaves the services read so far in the returned list.
				ex.printStackTrace();
			}
        	
    		// Cleanup follows the try, so it runs after success and after a caught exception; the
    		// semaphore is released only when a database was obtained.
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
        } //syncronized closeing    	
        return retVal;
	}


	/**
	 * Reads the current row by fixed index and catches nothing, so a cursor with fewer or
	 * differently ordered columns throws to the caller; in getAllMapServices that exception is
	 * caught and printed.
	 */
	public static MapServiceMobileDTO getMapServiceDTO(Cursor c)
	{
		MapServiceMobileDTO retVal = new MapServiceMobileDTO();

		retVal.Id = c.getInt(0);
		retVal.Name = c.getString(1);
		retVal.Provider = c.getString(2);
		retVal.Display = c.getString(3);
		retVal.URL = c.getString(4);
		retVal.MinZoom = c.getInt(5);
		retVal.MaxZoom = c.getInt(6);
		// Index 8 is TileHeight and 7 is TileWidth, matching the column array even though they are
		// assigned in reverse order here.
		retVal.TileHeight = c.getInt(8);
		retVal.TileWidth = c.getInt(7);
		retVal.Origin = c.getString(9);
		retVal.Extent = c.getString(10);
		retVal.Zooms = c.getString(11);
		retVal.Extension = c.getString(12);
		retVal.Projection = c.getString(13);
		// A stored 1 gives true and a stored 0 gives false.
		retVal.Enabled = c.getInt(14) > 0;

		return retVal;
	}
}
