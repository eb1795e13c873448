/*
 * Defines the checkout table and maps a CheckOutDTO to its columns for the base class's generic
 * write methods; no reads are shown here. createDBTable and clearDBTable create and empty the
 * table, while getContent, getKey, getTableName and the where methods describe one row to
 * BaseDTOStorage.
 */
package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vellevan.rdmscollect.objects.BaseDTO;
import com.vellevan.rdmscollect.objects.CheckOutDTO;

public class CheckOutDTOStorage extends BaseDTOStorage
{
	private static final String KEY_CHECKOUTID = "CheckOutId";
	private static final String KEY_CHECKOUTSTATUSID = "CheckOutStatusId";
	private static final String KEY_DATECHECKEDIN = "DateCheckedIn";
	private static final String KEY_DATECHECKEDOUT = "DateCheckedOut";
	private static final String KEY_DEVICEID = "DeviceId";
	private static final String KEY_DEVICEGUID = "DeviceGuid";
	private static final String KEY_REPORTHEADERID = "ReportHeaderId";
	private static final String KEY_REPORTHEADERGUID = "ReportHeaderGuid";
	private static final String KEY_REPORTHEADERHISTORYID = "ReportHeaderHistoryId";
	private static final String KEY_USERSID = "UsersId";

	// Database table
	private static final String TABLE_NAME = "Checkout";
	/**
	 * ReportHeaderGuid is the only column declared not null, so SQLite rejects a row that lacks
	 * it.
	 */
	public static String createCmd = "create table " + TABLE_NAME + " (" +
		KEY_CHECKOUTID + " integer primary key autoincrement, " +
		KEY_CHECKOUTSTATUSID + " integer, " +
		KEY_DATECHECKEDIN + " datetime, " +
		KEY_DATECHECKEDOUT + " datetime, "+
		KEY_DEVICEID + " integer, " +
		KEY_DEVICEGUID + " text, " +
		KEY_REPORTHEADERID + " integer, " +
		KEY_REPORTHEADERGUID + " text not null, " +
		KEY_REPORTHEADERHISTORYID + " integer, " +
		KEY_USERSID+ " integer);";

	public CheckOutDTOStorage()
	{
		super();
	}

	public static void createDBTable(SQLiteDatabase database)
	{
		dbCreate(database, createCmd);
	}
	
	public static boolean clearDBTable(SQLiteOpenHelper dbHelper)
	{
		return dbDeleteAll(dbHelper, TABLE_NAME);
	}

	/*
	 * required group methods
	 */

	@Override
	public String[] getColumns()
	{
		return new String[] { KEY_CHECKOUTID,
				KEY_CHECKOUTSTATUSID,
				KEY_DATECHECKEDIN,
				KEY_DATECHECKEDOUT,
				KEY_DEVICEID,
				KEY_DEVICEGUID,
				KEY_REPORTHEADERID,
				KEY_REPORTHEADERGUID,
				KEY_REPORTHEADERHISTORYID,
				KEY_USERSID};
	}

	@Override
	public ContentValues getContent(BaseDTO obj)
	{
		// Dates and GUIDs are stored as their toString() text, so all four of those fields must be
		// non-null or this method throws.
		CheckOutDTO dto = (CheckOutDTO) obj;
		ContentValues initialValues = new ContentValues();
        // CheckOutId is included, so an insert made from these values keeps the caller's id
        // instead of taking a new autoincrement value.
        initialValues.put(KEY_CHECKOUTID, dto.CheckOutId);
        initialValues.put(KEY_CHECKOUTSTATUSID, dto.CheckOutStatusId);
        initialValues.put(KEY_DATECHECKEDIN, dto.DateCheckedIn.toString());
        initialValues.put(KEY_DATECHECKEDOUT, dto.DateCheckedOut.toString());
        initialValues.put(KEY_DEVICEID, dto.DeviceId);
        initialValues.put(KEY_DEVICEGUID, dto.DeviceGuid.toString());
        initialValues.put(KEY_REPORTHEADERID, dto.ReportHeaderId);
        initialValues.put(KEY_REPORTHEADERGUID, dto.ReportHeaderGuid.toString());
        initialValues.put(KEY_REPORTHEADERHISTORYID, dto.ReportHeaderHistoryId);
        initialValues.put(KEY_USERSID, dto.UsersId);
		return initialValues;
	}

	@Override
	public String getKey()
	{
		return KEY_CHECKOUTID;
	}

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}

	@Override
	public String[] getWhereArgs(BaseDTO obj)
	{
		// Null because getWhereClause writes the id into the clause itself; for example,
		// CheckOutId 7 gives CheckOutId='7'.
		return null;
	}

	@Override
	public String getWhereClause(BaseDTO obj)
	{
		CheckOutDTO dto = (CheckOutDTO) obj;
		return KEY_CHECKOUTID + "='" + dto.CheckOutId + "'";
	}
}
