/*
 * Maps alert records to and from an SQLite "Alerts" table and offers static queries over it.
 * Instance overrides give the base storage class the table name, key column, column list, row
 * content and a match clause for a UserAlertDTO. Static helpers read every alert, delete one by
 * row id or delete all. Each static query holds dbLock, gets a database through
 * getAvailableReadebledb, and after closing its cursor calls releaseSemaphore only if a database
 * was obtained. Failures are printed and swallowed, so callers get a list or false rather than an
 * exception.
 */
package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellevan.rdmscollect.objects.AlertItem;
import com.vellevan.rdmscollect.objects.BaseDTO;
import com.vellevan.rdmscollect.objects.UserAlertDTO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class AlertMobileDTOStorage extends BaseDTOStorage
{
	private static final String TABLE_NAME = "Alerts";
	private static final String KEY_DATAID = "_id";
	private static final String KEY_ALERTGUID = "AlertGuid";
	private static final String KEY_TIMESTAMP = "Timestamp";
	private static final String KEY_ALERTBODY = "AlertBody";
	
	/**
	 * Timestamps are stored as text, so any ordering on that column compares strings rather than
	 * dates.
	 */
	public static String createCmd = "create table " + TABLE_NAME + " (" + KEY_DATAID + " integer primary key autoincrement, " + 
											  KEY_ALERTGUID + " text, " +
											  KEY_TIMESTAMP + " text, " +
											  KEY_ALERTBODY + " text);";
	
	public static void createDBTable(SQLiteDatabase db)
	{
		dbCreate(db, createCmd);
	}
	public static boolean clearDBTable(SQLiteOpenHelper dbHelper)
	{
		return dbDeleteAll(dbHelper,TABLE_NAME);
	}
	

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}
	
	@Override
	public String getKey()
	{
		return KEY_DATAID;
	}

	@Override
	public ContentValues getContent(BaseDTO obj) 
	{
		// The cast assumes the caller passes a UserAlertDTO; the _id column is left out, so SQLite
		// assigns it on insert.
		UserAlertDTO dto = (UserAlertDTO)obj;
		ContentValues initialValues = new ContentValues();
		
		initialValues.put(KEY_ALERTGUID, dto.AlertGuid);		
		
		initialValues.put(KEY_ALERTBODY, dto.AlertBody);
		   
		// Without a timestamp the column is omitted and stays NULL on insert; otherwise the value
		// is formatted with the inherited dateFormat's pattern.
		if(dto.Timestamp != null) 	 	 	 	
			initialValues.put(KEY_TIMESTAMP, DateUtils.formatDate(dto.Timestamp, dateFormat.toPattern()));
		
		return initialValues;
	}

	@Override
	public String[] getColumns() 
	{
		return new String[] {KEY_DATAID, KEY_ALERTGUID,  KEY_ALERTBODY, KEY_TIMESTAMP};
	}

	@Override
	public String getWhereClause(BaseDTO obj) 
	{
		UserAlertDTO dto = (UserAlertDTO)obj;
		// single quotes in the body are doubled so the literal stays intact
		String body = (dto.AlertBody == null) ? null : dto.AlertBody.replace("'", "''");
		// Alerts are matched by timestamp and body rather than by row id, so two alerts with the
		// same time and text match the same rows.
		return KEY_TIMESTAMP + "='" + DateUtils.formatDate(dto.Timestamp, dateFormat.toPattern()) + "' AND " + KEY_ALERTBODY + "='" + body + "'"; 
	}

	@Override
	public String[] getWhereArgs(BaseDTO obj) 
	{		
		return null;
	}
	
	public static UserAlertDTO getMessageDTO(Cursor c)
	{
		UserAlertDTO dto = new UserAlertDTO();
		
		// Columns are read by position in table-creation order: 1 is the guid, 2 the timestamp
		// text and 3 the body.
		dto.AlertGuid = c.getString(1);
		dto.AlertBody = c.getString(3);
		try
		{
			String dateString = c.getString(2);  
			// A missing timestamp, or one that fails to parse against the inherited dateFormats,
			// falls back to the current time, so the field is never left null.
			if(dateString != null && dateString != "")
				dto.Timestamp = DateUtils.parseDate(dateString, dateFormats);
			else
				dto.Timestamp = new Date();
		} catch (DateParseException e)
		{
			e.printStackTrace();
			dto.Timestamp = new Date();
		}
		
		return dto;
	}
	
	public static CopyOnWriteArrayList<AlertItem> getAlerts(SQLiteOpenHelper dbHelper)
	{		
		CopyOnWriteArrayList<AlertItem> retVal = new CopyOnWriteArrayList<AlertItem>();
		SQLiteDatabase db = null;
		Cursor alertCursor = null;		
		synchronized(dbLock)
		{
			try
			{
				// Despite its name this is the ORDER BY argument, giving newest-first order as far
				// as the stored timestamps sort correctly as text.
				String whereClause =  KEY_TIMESTAMP + " DESC";
				db = getAvailableReadebledb(dbHelper);
				if(db != null)
				{
					alertCursor = db.query(TABLE_NAME, null, null, null, null, null, whereClause);
					if(alertCursor != null && alertCursor.moveToFirst())
					{	do
						{
							AlertItem alItem = new AlertItem();
							alItem.setAlertId(alertCursor.getInt(0));
							alItem.setAlertBody(alertCursor.getString(3));
							alItem.setAlertGuid(alertCursor.getString(1));
							
							
							// The calendar starts at the current time and keeps it when the stored
							// text is null or does not fit the pattern, for example text that
							// lacks the trailing zone offset the pattern requires.
							Calendar cal = Calendar.getInstance();					
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH);
							try
							{
								if (alertCursor.getString(2) != null) cal.setTime(sdf.parse(alertCursor.getString(2)));
							}catch(ParseException ce){}
							
							alItem.setTimestamp(cal);
														
						// Rows added before an exception stay in the list, so a failure part way
						// through returns a partial result.
						retVal.add(alItem);
						}
						while(alertCursor.moveToNext());
					}
				}
				else
					Log.v("AlertMobileDTOStorage","getAnswersForAssessment(): db is NULL!!!");
			} 
			catch(Exception e)
			{
				e.printStackTrace();
			} 
			
			// Cleanup runs after the catch, so the cursor is closed and the semaphore released
			// whether or not the query threw.
			if(alertCursor != null) 
				alertCursor.close();
			if(db != null)
				try
				{
					releaseSemaphore(dbHelper);
				} catch(InterruptedException ex)
				{
					ex.printStackTrace();
				}
			
			return retVal;
		}		
	}
	
	public static boolean deleteAlertById(SQLiteOpenHelper dbHelper, int alertId)
	{
		SQLiteDatabase db = null;
		boolean retVal = false;
		synchronized(dbLock)
		{
			try
			{
				db = getAvailableReadebledb(dbHelper);
				if(db != null)
				{
					
					// Returns true only when at least one row with that _id was removed; an
					// unknown id, a missing database or an error gives false.
					int count = db.delete(TABLE_NAME, KEY_DATAID + "='" +  alertId + "'", null);
					if(count > 0)
						retVal = true;
					else
						retVal = false;
				}
				else
					Log.v("MessageMobileDTOStorage","deleteMessageById(): db is NULL!!!");
			} 
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			if(db != null)
				try
				{
					releaseSemaphore(dbHelper);
				} catch(InterruptedException ex)
				{
					ex.printStackTrace();
				}
				
			return retVal;
		}
	}
	
	public static boolean deleteAllAlerts(SQLiteOpenHelper dbHelper)
	{
		SQLiteDatabase db = null;
		boolean retVal = false;
		synchronized(dbLock)
		{
			try
			{
				db = getAvailableReadebledb(dbHelper);
				if(db != null)
				{					
					// An already empty table deletes zero rows and so reports false, even though
					// no alerts remain.
					int count =	db.delete(TABLE_NAME, null, null);
					if(count > 0)
						retVal = true;
					else
						retVal = false;
				}
				else
					Log.v("MessageMobileDTOStorage","deleteAllMessages(): db is NULL!!!");
			} 
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			if(db != null)
				try
				{
					releaseSemaphore(dbHelper);
				} catch(InterruptedException ex)
				{
					ex.printStackTrace();
				}
				
			return retVal;
		}
	}
}
