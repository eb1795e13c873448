/*
 * Maps message records between UserMessageDTO objects and the local Messages table, and reads them
 * back as DTOs or as MessageItem rows for display. The write side goes through the base-class
 * hooks: getContent builds the row values, and getKey, getWhereClause and getWhereArgs match rows
 * by MessageGuid. Readers and deleters take the shared dbLock, get a database from
 * getAvailableReadebledb, and call releaseSemaphore only when that database was non-null. Cursor
 * reads use fixed column positions, so they depend on the column order in createCmd.
 */
package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellevan.rdmscollect.objects.BaseDTO;
import com.vellevan.rdmscollect.objects.MessageItem;
import com.vellevan.rdmscollect.objects.UserMessageDTO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class MessageMobileDTOStorage extends BaseDTOStorage
{
	private static final String KEY_DATAID = "_id";
	private static final String KEY_MESSAGEID = "MessageId";
	private static final String KEY_MESSAGEGUID = "MessageGuid";
	private static final String KEY_MESSAGETYPE = "MessageType";
	private static final String KEY_FROMUSERID = "FromUserId";
	private static final String KEY_TOID = "ToId";
	private static final String KEY_TOUSER = "ToUser";
	private static final String KEY_PRIORITY = "Priority";
	private static final String KEY_ISREAD = "IsRead";
	private static final String KEY_MESSAGEBODY = "MessageBody";
	private static final String KEY_TIMESTAMP = "Timestamp";
	private static final String KEY_TOUSERNAMES = "toUserNames";
	
	private static final String TABLE_NAME = "Messages";
	
	/**
	 * Column order here fixes the positions read by getMessageDTO and getMessages: 0 _id, 1
	 * MessageId, 2 MessageGuid, 3 MessageType, 4 FromUserId, 5 ToId, 6 ToUser, 7 Priority, 8
	 * Timestamp, 9 IsRead, 10 MessageBody, 11 toUserNames. Reordering or inserting a column shifts
	 * every index.
	 */
	public static String createCmd = 
			"create table " +
					TABLE_NAME + " (" +
					KEY_DATAID + " integer primary key autoincrement, " +
					KEY_MESSAGEID + " integer, " +
					KEY_MESSAGEGUID + " text, " +
					KEY_MESSAGETYPE + " integer, " +
					KEY_FROMUSERID + " integer, " +
					KEY_TOID + " integer, " +
					KEY_TOUSER + " boolean, " +
					KEY_PRIORITY + " text, " +
					KEY_TIMESTAMP + " text, " +
					KEY_ISREAD + " boolean, " +
					KEY_MESSAGEBODY + " text, " +
					KEY_TOUSERNAMES + " text);";
	
	public static void createDBTable(SQLiteDatabase db)
	{
		BaseDTOStorage.dbCreate(db, createCmd);
	}

	public static boolean clearDBTable(SQLiteOpenHelper dbHelper)
	{
		boolean retVal = true;
		// The initial true is always overwritten, so the result is whatever dbDeleteAll reports.
		retVal = BaseDTOStorage.dbDeleteAll(dbHelper, TABLE_NAME);
		return retVal;
	}

	@Override
	public String getTableName() 
	{
		return TABLE_NAME;
	}

	@Override
	public String getKey() 
	{	
		// Rows are identified by the message GUID, not by the local autoincrement _id.
		return KEY_MESSAGEGUID;
	}

	@Override
	public ContentValues getContent(BaseDTO obj) 
	{
		// The cast throws ClassCastException if any DTO other than a UserMessageDTO is passed in.
		UserMessageDTO dto = (UserMessageDTO)obj;
		ContentValues initialValues = new ContentValues();

		// _id is never put, so SQLite assigns it on insert. Android stores the Boolean values
		// ToUser and IsRead as 1 or 0, which the readers test with getInt(...) > 0.
		initialValues.put(KEY_MESSAGEID, dto.MessageId);
		initialValues.put(KEY_MESSAGEGUID, dto.MessageGuid);
		initialValues.put(KEY_MESSAGETYPE, dto.MessageType);		
		initialValues.put(KEY_FROMUSERID, dto.FromUserId);
		initialValues.put(KEY_TOID, dto.ToId);
		initialValues.put(KEY_TOUSER, dto.ToUser);
		initialValues.put(KEY_PRIORITY, dto.Priority);
		initialValues.put(KEY_ISREAD, dto.IsRead);
		initialValues.put(KEY_MESSAGEBODY, dto.MessageBody);
		initialValues.put(KEY_TOUSERNAMES, dto.toUserNames);
		
		// A null Timestamp leaves the column out of the values. Readers then see a null or empty
		// string and substitute the current time.
		if(dto.Timestamp != null) {
			initialValues.put(KEY_TIMESTAMP, DateUtils.formatDate(dto.Timestamp, dateFormat.toPattern()));
	    }
		
		return initialValues;
	}

	@Override
	public String[] getColumns()
	{
		// Lists the columns in the same order as createCmd.
		return new String[] {
				KEY_DATAID, 
				KEY_MESSAGEID, 
				KEY_MESSAGEGUID, 
				KEY_MESSAGETYPE, 
				KEY_FROMUSERID, 
				KEY_TOID, 
				KEY_TOUSER, 
				KEY_PRIORITY, 
				KEY_TIMESTAMP, 
				KEY_ISREAD, 
				KEY_MESSAGEBODY, 
				KEY_TOUSERNAMES};
	}

	@Override
	public String getWhereClause(BaseDTO obj) 
	{
		// This has one placeholder, which getWhereArgs fills with the DTO's GUID. The two methods
		// must change together.
		String retVal = KEY_MESSAGEGUID + "=?";
		
		return retVal;
	}

	@Override
	public String[] getWhereArgs(BaseDTO obj)
	{
		UserMessageDTO dto = (UserMessageDTO)obj;
		return new String[] { dto.MessageGuid };
	}

	public static UserMessageDTO getMessageDTO(Cursor c)
	{
		UserMessageDTO retVal = new UserMessageDTO();
		
		// The indexes assume a full-row cursor in createCmd column order.
		retVal.MessageId = c.getInt(1);
		retVal.MessageGuid = c.getString(2);
		retVal.MessageType = c.getInt(3);
		retVal.FromUserId = c.getInt(4);
		retVal.ToId = c.getInt(5);
		retVal.ToUser = c.getInt(6) > 0 ? true : false;
		// A null or non-numeric Priority string makes Byte.valueOf throw NumberFormatException,
		// which this method does not catch.
		retVal.Priority = Byte.valueOf(c.getString(7));
		retVal.IsRead = c.getInt(9) > 0 ? true : false;
		retVal.MessageBody = c.getString(10);
		retVal.toUserNames = c.getString(11);
		
		try
		{
			// Only DateParseException is caught here. A missing or empty timestamp and an
			// unparseable one both end up as the current time.
			String timeStr = c.getString(8);
			if (timeStr != null && timeStr != "")
			{
				Date ts =  DateUtils.parseDate(timeStr, dateFormats);
				retVal.Timestamp = ts;
			}
			else
			{
				retVal.Timestamp = new Date();
			}
		}
		catch (DateParseException e)
		{
			e.printStackTrace();
			retVal.Timestamp = new Date();
		}
		
		return retVal;
	}
	
	/**
	 * Returns every message, newest first by the stored timestamp text, as MessageItems whose
	 * sender name depends on the ToUser flag. On a null database or any exception the list is
	 * returned as far as it was filled, possibly empty.
	 */
	public static CopyOnWriteArrayList<MessageItem> getMessages(SQLiteOpenHelper dbHelper, HashMap<Integer, String> userMap)
	{
		CopyOnWriteArrayList<MessageItem> retVal = new CopyOnWriteArrayList<MessageItem>();
		
		synchronized(dbLock)
		{
			SQLiteDatabase db = null;
			Cursor c = null;
			
			try
			{
				// The sort is on the text column, so the order is lexical on the stored timestamp
				// strings.
				String sortOrder = KEY_TIMESTAMP+" DESC";
				db = getAvailableReadebledb(dbHelper);
				
				if (db != null)
				{	
					// A null projection returns all columns in table order, which the fixed
					// indexes below rely on.
					c = db.query(TABLE_NAME, null, null, null, null, null, sortOrder);
					if (c != null && c.moveToFirst())
					{
						do
						{
							MessageItem mesItem = new MessageItem();
							mesItem.setDatabaseId(c.getInt(0));
							mesItem.setMessageBody(c.getString(10));
							mesItem.setToUser(c.getInt(6)>0?true:false);
							// ToId is an integer column read as text, so a stored 42 becomes "42".
							mesItem.setToId(c.getString(5));
							mesItem.setMessageGuid(c.getString(2));
							mesItem.setMessageId(c.getInt(1));
							if (c.getString(11)!=null)mesItem.settoUserNames(c.getString(11));
							
					        // The Calendar starts at the current time and keeps it when column 8
					        // is null or the formatter cannot parse it.
					        Calendar cal = Calendar.getInstance();
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH);
							try{
								if (c.getString(8) != null) cal.setTime(formatter.parse(c.getString(8)));
							}catch (ParseException e) {
								// Falls back to the current time.
							}
							mesItem.setTimestamp(cal);
							String name = "";
							// For a ToUser row the name is looked up by FromUserId (column 4) in
							// userMap, and a missing key gives null. Otherwise the toUserNames
							// text (column 11) is used as the name.
							if (c.getInt(6) > 0) name = userMap.get(c.getInt(4));
							else name = c.getString(11);

							mesItem.setFromUser(name);
							retVal.add(mesItem);
								
						} while (c.moveToNext());
					}
				}
				else
				{
					Log.v("MessageMobileDTOStorage", "getAnswersForAssessment(): db is NULL!!!");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// Cleanup runs after the catch, so the cursor is closed and releaseSemaphore called
			// even when reading failed.
			if (c != null)
			{
				c.close();
			}
			if (db != null)
			{
				try
				{
					releaseSemaphore(dbHelper);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * Deletes by the local _id column, not by MessageId or MessageGuid. The result is true only
	 * when at least one row was removed; no match, a null database or an exception gives false.
	 */
	public static boolean deleteMessageById(SQLiteOpenHelper dbHelper, int messageId)
	{
		boolean retVal = false;;
		
		synchronized(dbLock)
		{
			SQLiteDatabase db = null;
			
			try
			{
				db = getAvailableReadebledb(dbHelper);
				
				if (db != null)
				{
					// The id is embedded as a quoted literal, e.g. 5 gives _id='5'. SQLite applies
					// the column's integer affinity to that text, so it still matches row 5.
					int deleteCount = db.delete(TABLE_NAME, KEY_DATAID + "=" + "'" + messageId + "'", null);

					if (deleteCount > 0) {
						retVal = true;
					} else {
						retVal = false;
					}
				}
				else
				{
					Log.v("MessageMobileDTOStorage", "deleteMessageById(): db is NULL!!!");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			if (db != null)
			{
				try
				{
					releaseSemaphore(dbHelper);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return retVal;
	}

	/**
	 * Returns true only when the delete reports a positive count. A null database or an exception
	 * leaves the result false.
	 */
	public static boolean deleteAllMessages(SQLiteOpenHelper dbHelper) {
		boolean retVal = false;;
		
		synchronized(dbLock)
		{
			SQLiteDatabase db = null;
			
			try
			{
				db = getAvailableReadebledb(dbHelper);
				if (db != null)
				{
					int deleteCount = db.delete(TABLE_NAME, null, null);

					if (deleteCount > 0) {
						retVal = true;
					} else {
						retVal = false;
					}
				}
				else
				{
					Log.v("MessageMobileDTOStorage", "deleteAllMessages(): db is NULL!!!");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			if (db != null)
			{
				try
				{
					releaseSemaphore(dbHelper);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return retVal;
	}
}
