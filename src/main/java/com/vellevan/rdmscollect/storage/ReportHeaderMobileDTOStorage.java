/*
 * Persists report headers in the ReportHeader SQLite table and rebuilds them as
 * ReportHeaderMobileDTO objects. The instance methods give the BaseDTOStorage base class the table
 * name, key, columns, row values and row filter for one header. The static readers query by guid,
 * by assessment id, the whole table, or a page walked backwards from the last row. Each static
 * reader and the delete synchronize on dbLock, get a database through the base class, and call
 * releaseSemaphore once a database was obtained. Every row becomes a DTO through
 * getReportHeaderMobileDTO, which can also load the report's detail rows.
 */
package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellevan.rdmscollect.objects.BaseDTO;
import com.vellevan.rdmscollect.objects.ReportHeaderMobileDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class ReportHeaderMobileDTOStorage extends BaseDTOStorage {

	private static final String KEY_REPORTHEADERID = "Id";
	private static final String KEY_REPORTHEADERGUID = "ReportHeaderGuid";
	private static final String KEY_PROGRAMID = "ProgramId";
	private static final String KEY_OPAREAID = "OpAreaId";
	private static final String KEY_SECTORID = "SectorId";
	private static final String KEY_LOCATIONTYPEID = "LocationTypeId";
	private static final String KEY_ASSESSMENTID = "AssessmentId";
	private static final String KEY_SUBJECT = "Subject";
	private static final String KEY_GPSMGRS = "GPSMGRS";
	private static final String KEY_GPSLAT = "GPSLat";
	private static final String KEY_GPSLON = "GPSLon";
	private static final String KEY_DEVICEID = "DeviceId";
	private static final String KEY_DEVICEGUID = "DeviceGuid";
	private static final String KEY_STATUS = "Status";
	private static final String KEY_DATEASSESSED = "DateAssessed";
	private static final String KEY_DATECREATED = "DateCreated";
	private static final String KEY_DATEPOSTED = "DatePosted";
	private static final String KEY_IMAGES = "ImageFiles";
	private static final String KEY_LAST_SEND_ERROR = "LastSendError";
	private static final String KEY_ISCOMPLETE = "isComplete";
	private static final String KEY_ISPENDINGASSESSMENT = "isPendingAssessment";
	private static final String KEY_ASSESSMENTNAME = "AssessmentName";
	private static final String KEY_PROGRAMNAME = "ProgramName";

	
	private static final String TABLE_NAME = "ReportHeader";
	/**
	 * Column order here fixes the positions that getReportHeaderMobileDTO reads by index 0 to 22,
	 * because the readers query with a null projection and get every column in table order; adding
	 * or moving a column means updating those indices too. Id is autoincrement, so SQLite assigns
	 * it.
	 */
	public static String createCmd = "create table " + TABLE_NAME + " (" +
			KEY_REPORTHEADERID + " integer primary key autoincrement, " +
			KEY_REPORTHEADERGUID + " text not null, " +
			KEY_PROGRAMID + " integer, " +
			KEY_OPAREAID + " integer, " +
			KEY_SECTORID + " integer,  " +
			KEY_LOCATIONTYPEID + " integer, " +
			KEY_ASSESSMENTID + " integer, " +
			KEY_SUBJECT + " text, " +
			KEY_GPSMGRS + " text, " + 
			KEY_GPSLAT + " double, " +
			KEY_GPSLON + " double, " +
			KEY_DEVICEID + " integer, " +
			KEY_DEVICEGUID + " text, " +
			KEY_STATUS + " integer, " +
			KEY_DATEASSESSED + " text, " +
			KEY_DATECREATED + " text, " +
			KEY_DATEPOSTED + " text, " +
			KEY_IMAGES + " text, " +
			KEY_LAST_SEND_ERROR + " text, " +
			KEY_ISCOMPLETE + " boolean, " +
			KEY_ISPENDINGASSESSMENT + " boolean, " +
			KEY_ASSESSMENTNAME + " text, " +
			KEY_PROGRAMNAME + " text);";

	/**
	 * Rows are matched by guid rather than by the autoincrement Id, with the guid value placed
	 * inside the clause in quotes, which is why getWhereArgs returns null.
	 */
	public String getWhereClause(BaseDTO obj){
		ReportHeaderMobileDTO dto = (ReportHeaderMobileDTO)obj;
		return KEY_REPORTHEADERGUID + "='" +  dto.ReportHeaderGuid + "'";
	}
	public String[] getWhereArgs(BaseDTO obj){
		return null;
	}
    public String getTableName() { return TABLE_NAME; }
    public String getKey(){ return KEY_REPORTHEADERID;}
	/**
	 * Lists the same 23 columns in the same order as createCmd.
	 */
	public String [] getColumns(){
		return new String [] { KEY_REPORTHEADERID,
				               KEY_REPORTHEADERGUID,
				               KEY_PROGRAMID,
				               KEY_OPAREAID,
				               KEY_SECTORID,
				               KEY_LOCATIONTYPEID,
				               KEY_ASSESSMENTID,
				               KEY_SUBJECT,
				               KEY_GPSMGRS,
				               KEY_GPSLAT,
				               KEY_GPSLON,
				               KEY_DEVICEID,
				               KEY_DEVICEGUID,
				               KEY_STATUS,
				               KEY_DATEASSESSED,
				               KEY_DATECREATED,
				               KEY_DATEPOSTED,
				               KEY_IMAGES,
				               KEY_LAST_SEND_ERROR,
				               KEY_ISCOMPLETE,
				               KEY_ISPENDINGASSESSMENT,
				               KEY_ASSESSMENTNAME,
				               KEY_PROGRAMNAME};
	}
	
	/**
	 * Builds the row values for an insert or update. Id is left out, so SQLite assigns it on
	 * insert and an update leaves it unchanged. toString is called on ReportHeaderGuid and
	 * DeviceGuid, so both must be non-null.
	 */
	public ContentValues getContent(BaseDTO obj) {
		ReportHeaderMobileDTO dto = (ReportHeaderMobileDTO)obj;
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_REPORTHEADERGUID, dto.ReportHeaderGuid.toString());      	
		initialValues.put(KEY_PROGRAMID, dto.ProgramId);
		initialValues.put(KEY_OPAREAID, dto.OpAreaId);
		initialValues.put(KEY_SECTORID, dto.SectorId);
		initialValues.put(KEY_LOCATIONTYPEID, dto.LocationTypeId);
		initialValues.put(KEY_ASSESSMENTID, dto.AssessmentId);
		initialValues.put(KEY_SUBJECT, dto.Subject);
		initialValues.put(KEY_GPSMGRS, dto.GPSMGRS);
		initialValues.put(KEY_GPSLAT, dto.GPSLat);
		initialValues.put(KEY_GPSLON, dto.GPSLon);
		initialValues.put(KEY_DEVICEID, dto.DeviceId);
		initialValues.put(KEY_DEVICEGUID, dto.DeviceGuid.toString());
		initialValues.put(KEY_STATUS, dto.Status);
		
		// A null date is left out of the values entirely, so its column stays NULL on insert or
		// keeps its stored value on update. All three dates use the base class dateFormat pattern:
		// the first and third go through format, the second through DateUtils with that pattern
		// string.
		if(dto.DateAssessed != null)
		{
			String df1 = dateFormat.format(dto.DateAssessed);
			initialValues.put(KEY_DATEASSESSED, df1);
		}
		if(dto.DateCreated != null)
		{
			initialValues.put(KEY_DATECREATED, DateUtils.formatDate(dto.DateCreated, dateFormat.toPattern()));
		}
		if(dto.DatePosted != null)
		{
			initialValues.put(KEY_DATEPOSTED, dateFormat.format(dto.DatePosted));
		}
		initialValues.put(KEY_IMAGES, dto.ImageFiles);
		initialValues.put(KEY_LAST_SEND_ERROR, dto.LastSendError);
		initialValues.put(KEY_ISCOMPLETE, dto.isComplete);
		initialValues.put(KEY_ISPENDINGASSESSMENT, dto.isPendingAssessment);
		initialValues.put(KEY_ASSESSMENTNAME, dto.AssessmentName);
		initialValues.put(KEY_PROGRAMNAME, dto.ProgramName);
		
		return initialValues;
	}
	
	/**
	 * Returns the header whose guid equals repHdrGuid, or null when none matches, no database is
	 * available or the query throws. The guid is passed as a bind argument. The cursor is closed
	 * and the semaphore released after the try, so both still happen when an exception was caught.
	 */
	public static ReportHeaderMobileDTO getReportByGuid(SQLiteOpenHelper dbHelper, String repHdrGuid, boolean fillDetails)
	{
		ReportHeaderMobileDTO retVal = null;
		Cursor c = null;
		SQLiteDatabase db = null;
		synchronized (dbLock) {
			try {
				db = getAvailableReadebledb(dbHelper);
				
				if(db != null)
				{				
				
					StringBuilder whereClause = new StringBuilder();
					whereClause.append(KEY_REPORTHEADERGUID);
					whereClause.append("= ?");
					String[] bindArgs = new String[1];		
					bindArgs[0] = repHdrGuid;
					
					c = db.query(TABLE_NAME, null, whereClause.toString(), bindArgs, null, null, null);
				
					if (c != null) {
						if (c.moveToFirst()) {
						
							// Only the first matching row is used; the guid column is not declared
							// unique, so any further rows with the same guid are ignored.
							retVal = getReportHeaderMobileDTO(c, dbHelper, fillDetails);	
						} 
					} 
				
				}
				else
				{
					Log.v("ReportHeaderMobileDTO","getReportByGuid(): db is NULL!!!");
				} // end else of if(db != null)
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (c != null) {
				c.close();
			}
			
			if(db != null)
			{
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
	 * Collects every header with the given AssessmentId in the order the query returns them. The
	 * list is empty, never null, when nothing matches or no database is available, and rows built
	 * before an exception are kept in it.
	 */
	public static List<ReportHeaderMobileDTO> getReportByAsmntId(SQLiteOpenHelper dbHelper, int assessmentID, boolean fillDetails)
	{
		List<ReportHeaderMobileDTO> retVal = new ArrayList<ReportHeaderMobileDTO>();
		Cursor c = null;
		SQLiteDatabase db = null;
		synchronized (dbLock) {
			try{
				db = getAvailableReadebledb(dbHelper);
				
				if( db != null)
				{
					StringBuilder whereClause = new StringBuilder();
					whereClause.append(KEY_ASSESSMENTID);
					whereClause.append("= ?");
					String[] bindArgs = new String[1];		
					bindArgs[0] = Integer.toString(assessmentID);
					
					c = db.query(TABLE_NAME, null, whereClause.toString(), bindArgs, null, null, null);

					if (c != null) {
						if (c.moveToFirst()) {
							do {		
								retVal.add(getReportHeaderMobileDTO(c, dbHelper, fillDetails));		
							} while (c.moveToNext());
						} 
					} 
				}
				else
				{
					Log.v("ReportHeaderMobileDTOStorage","getReportByAsmntId(): db is NULL!!!");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (c != null) {
				c.close();
			}
			
			if(db != null)
			{
				try {
					releaseSemaphore(dbHelper);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return retVal;
	}	
	
	public static List<ReportHeaderMobileDTO> getReports(SQLiteOpenHelper dbHelper, boolean fillDetails)
	{
		List<ReportHeaderMobileDTO> retVal = new ArrayList<ReportHeaderMobileDTO>();
		Cursor c = null;
		SQLiteDatabase db = null;
		synchronized (dbLock) {
			try{
				db = getAvailableReadebledb(dbHelper);
				
				if( db != null)
				{
					// Ordering by Id descending lists the most recently inserted headers first,
					// since Id is autoincrement.
					c = db.query(TABLE_NAME, null, null, null, null, null, KEY_REPORTHEADERID + " DESC");

					if (c != null) {
						if (c.moveToFirst()) {
							do {		
								retVal.add(getReportHeaderMobileDTO(c, dbHelper, fillDetails));		
							} while (c.moveToNext());
						} 
					} 
				}
				else
				{
					Log.v("ReportHeaderMobileDTOStorage","getReports(): db is NULL!!!");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (c != null) {
				c.close();
			}
			
			if(db != null)
			{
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
	 * Maps the cursor's current row to a DTO by column position, so the cursor must come from a
	 * query returning every column in createCmd order. When fillDetails is true, the report's
	 * detail rows are loaded by guid through ReportDetailMobileDTOStorage while the calling reader
	 * still holds dbLock. Otherwise Details is set to an empty list rather than null.
	 */
	public static ReportHeaderMobileDTO getReportHeaderMobileDTO(Cursor c, SQLiteOpenHelper dbHelper, boolean fillDetails)
	{
		ReportHeaderMobileDTO dto = new ReportHeaderMobileDTO();
		
		
		dto.Id = c.getInt(0);
		dto.ReportHeaderGuid = c.getString(1);
		dto.ProgramId = c.getInt(2);
		dto.OpAreaId = c.getInt(3);
		dto.SectorId = c.getInt(4);
		dto.LocationTypeId = c.getInt(5);
		dto.AssessmentId = c.getInt(6);
		dto.Subject = c.getString(7);
		dto.GPSMGRS = c.getString(8);
		dto.GPSLat = c.getDouble(9);
		dto.GPSLon = c.getDouble(10);
		dto.DeviceId = c.getInt(11);
		dto.DeviceGuid = c.getString(12);
		dto.Status = c.getString(13);
		
		// A NULL date column becomes the current time, and a value that DateUtils cannot parse
		// with dateFormats also becomes the current time after its stack trace is printed; the
		// same rule applies to DateCreated and DatePosted below.
		try
		{		
			String dateString = c.getString(14);
			if(dateString != null && dateString != "")
			{			
				dto.DateAssessed = DateUtils.parseDate(dateString, dateFormats);
			}
			else
			{
				dto.DateAssessed = new Date();
			}
		}
		catch(DateParseException  e)
		{
			e.printStackTrace();
			dto.DateAssessed = new Date();
		}
		
		try
		{		
			String dateString = c.getString(15);
			if(dateString != null && dateString != "")
			{			
				dto.DateCreated = DateUtils.parseDate(dateString, dateFormats);
			}
			else
			{
				dto.DateCreated = new Date();
			}
		}
		catch(DateParseException  e)
		{
			e.printStackTrace();
			dto.DateCreated = new Date();
		}
		
		try
		{		
			String dateString = c.getString(16);
			if(dateString != null && dateString != "")
			{			
				dto.DatePosted = DateUtils.parseDate(dateString, dateFormats);
			}
			else
			{
				dto.DatePosted = new Date();
			}
		}
		catch(DateParseException  e)
		{
			e.printStackTrace();
			dto.DatePosted = new Date();
		}

		// ImageFiles and LastSendError turn a NULL column into an empty string.
		try
		{
			String imagesString = c.getString(17);
			if(imagesString != null && imagesString != "")
			{			
				dto.ImageFiles = imagesString;
			}
			else
			{
				dto.ImageFiles = "";
			}				
		}
		catch(Exception e)
		{
			e.printStackTrace();
			dto.ImageFiles = "";
		}
		
		dto.LastSendError = c.getString(18);
		if(dto.LastSendError == null)
		{
			dto.LastSendError = "";
		}
		// ContentValues stores the boolean flags as integers, so any stored value above zero reads
		// back as true.
		dto.isComplete = c.getInt(19) > 0;
		dto.isPendingAssessment = c.getInt(20) > 0;
		dto.AssessmentName = c.getString(21);
		dto.ProgramName = c.getString(22);
		if(fillDetails)
		{
			dto.Details = ReportDetailMobileDTOStorage.getDetails(dbHelper, dto.ReportHeaderGuid);
		}
		else
		{
			dto.Details =  new ArrayList<>();
		}	
		return dto;
	}
	
	public static void createDBTable(SQLiteDatabase db)
	{
		dbCreate(db, createCmd);
	}
	
	public static boolean clearDBTable(SQLiteOpenHelper dbHelper)
	{
		return dbDeleteAll(dbHelper, TABLE_NAME);
	}
	
	/**
	 * Pages through all headers from the cursor's last row backwards. i counts rows from that end,
	 * and only rows with i between startIndex and endIndex inclusive are built. For example, with
	 * 10 rows, startIndex 2 and endIndex 4, the rows at cursor positions 7, 6 and 5 are returned.
	 * The walk runs only while reportCount is below the row count, so a reportCount of 10 or more
	 * with 10 rows gives an empty list. The map holds the page under "list" and the total row
	 * count under "count".
	 */
	public static HashMap<String, Object> getReportsCursorDb(SQLiteOpenHelper dbHelper, 
			                                                 int reportCount, 
			                                                 int startIndex, 
			                                                 int endIndex,
			                                                 boolean fillDetails)
	{
		List<ReportHeaderMobileDTO> retVal = new ArrayList<ReportHeaderMobileDTO>();
		Cursor c = null;
		SQLiteDatabase db = null;
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		synchronized (dbLock) {
			try{
				db = getAvailableReadebledb(dbHelper);
				
				if( db != null)
				{
					c = db.query(TABLE_NAME, null, null, null, null, null, null);

					if (c != null) {
						// moveToFirst only confirms that the cursor has rows before the walk jumps
						// to the last one.
						if (c.moveToFirst()) {
							int i = 0;
							c.moveToLast();
						   do {	
							   if(reportCount < c.getCount())
							   {
								   if(i >= startIndex && i <= endIndex)
								   {
									   retVal.add(getReportHeaderMobileDTO(c, dbHelper, fillDetails));
								   }
								  i++;								   			

							   }
							   else
							   {
								   break;
							   }
							 } while (c.moveToPrevious());
							   
						} 
					} 
				}
				else
				{
					Log.v("ReportHeaderMobileDTOStorage","getReports(): db is NULL!!!");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(retVal!= null)
			{
				hashMap.put("list", retVal);
			}
			
			if (c != null) {
				// "count" is put only when the query produced a cursor, so callers can find it
				// missing after a failure.
				hashMap.put("count", c.getCount());
				c.close();
			}
			
			if(db != null)
			{
				try {
					releaseSemaphore(dbHelper);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}
		return hashMap;
		
	}

	/**
	 * Returns the number of rows in ReportHeader, read from a cursor over the full table. It
	 * returns 0 when no database is available or the query fails.
	 */
	public static int getReportCount(SQLiteOpenHelper dbHelper)
	{
		
		Cursor c = null;
		int count = 0;
		SQLiteDatabase db = null;
		synchronized (dbLock) {
			try{
				db = getAvailableReadebledb(dbHelper);
				
				if( db != null)
				{
					c = db.query(TABLE_NAME, null, null, null, null, null, null);

					if (c != null) {
						if (c.moveToFirst()) {
							count = c.getCount();
							
						} 
					} 
				}
				else
				{
					Log.v("ReportHeaderMobileDTOStorage","getReports(): db is NULL!!!");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (c != null) {

				if(c.getCount() == 0)
				{
					count = 0;
				}
				else
				{
					count = c.getCount();
				}
				c.close();
			}

			if(db != null)
			{
				try {
					releaseSemaphore(dbHelper);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}
		return count;
		
	}
	/**
	 * Deletes the header rows whose ReportHeaderGuid equals reportId, passed as a bind argument,
	 * using a writable database. Detail rows for the report are not touched here, and failures are
	 * only printed.
	 */
	public static void deleteReportById(SQLiteOpenHelper dbHelper, String reportId)
	{
		String whereClause = KEY_REPORTHEADERGUID + " = ?";
		SQLiteDatabase db = null;
		synchronized (dbLock) {
			try {
				db = getAvailableWriteabledb(dbHelper);
				db.delete(TABLE_NAME, whereClause, new String[] { reportId });
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(db != null)
		{
			try {
				releaseSemaphore(dbHelper);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	

}
