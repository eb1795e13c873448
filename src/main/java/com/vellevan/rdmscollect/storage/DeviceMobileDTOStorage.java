/*
 * Defines the device table and maps a DeviceMobileDTO to its columns for the base class's generic
 * writes; no read method is shown. The where methods match a row by DeviceId, which is written
 * directly into the clause, so getWhereArgs returns null.
 */
package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vellevan.rdmscollect.objects.BaseDTO;
import com.vellevan.rdmscollect.objects.DeviceMobileDTO;

import org.apache.http.impl.cookie.DateUtils;

public class DeviceMobileDTOStorage extends BaseDTOStorage
{
	private static final String KEY_DEVICEID = "DeviceId";
	private static final String KEY_CURRENTPROGRAMID = "CurrentProgramId";
	private static final String KEY_DEVICEEMAIL = "DeviceEmail";
	private static final String KEY_DEVICEGUID = "DeviceGuid";
	private static final String KEY_DEVICENAME = "DeviceName";
	private static final String KEY_DEVICETYPE = "DeviceType";
	private static final String KEY_ENABLED = "Enabled";
	private static final String KEY_INUSE = "InUse";
	private static final String KEY_LASTREFRESH = "LastRefresh";
	private static final String KEY_NOTES = "Notes";
	private static final String KEY_RDMSVERSION = "RDMSVersion";
	private static final String KEY_STAFFEMAIL = "StaffEmail";
	private static final String KEY_STAFFNAME = "StaffName";

	// Database table
	private static final String TABLE_NAME = "Device";
	/**
	 * Every column except the key is nullable, and LastRefresh is a text column that holds a
	 * formatted date.
	 */
	public static String createCmd = "create table " + TABLE_NAME + " (" +
		KEY_DEVICEID + " integer primary key autoincrement, " +
		KEY_CURRENTPROGRAMID + " integer, " +
		KEY_DEVICEEMAIL + " text, " +
		KEY_DEVICEGUID + " text, "+
		KEY_DEVICENAME + " text, " +
		KEY_DEVICETYPE + " text, " +
		KEY_ENABLED + " boolean, " + 
		KEY_INUSE + " boolean, " +
		KEY_LASTREFRESH + " text, " +
		KEY_NOTES + " text, " +
		KEY_RDMSVERSION + " text, " +
		KEY_STAFFEMAIL + " text, " +
		KEY_STAFFNAME + " text);";

	public DeviceMobileDTOStorage()
	{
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
		return new String[] { KEY_DEVICEID,
				KEY_CURRENTPROGRAMID,
				KEY_DEVICEEMAIL,
				KEY_DEVICEGUID,
				KEY_DEVICENAME,
				KEY_DEVICETYPE,
				KEY_ENABLED,
				KEY_INUSE,
				KEY_LASTREFRESH,
				KEY_NOTES,
				KEY_RDMSVERSION,
				KEY_STAFFEMAIL,
				KEY_STAFFNAME};
	}

	@Override
	public ContentValues getContent(BaseDTO obj)
	{
		DeviceMobileDTO dto = (DeviceMobileDTO) obj;
		ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_DEVICEID, dto.DeviceId);
        initialValues.put(KEY_CURRENTPROGRAMID, dto.CurrentProgramId);
        initialValues.put(KEY_DEVICEEMAIL, dto.DeviceEmail);
        // DeviceGuid is stored as text through toString(), so it must be non-null.
        initialValues.put(KEY_DEVICEGUID, dto.DeviceGuid.toString());
        initialValues.put(KEY_DEVICENAME, dto.DeviceName);
        initialValues.put(KEY_DEVICETYPE, dto.DeviceType);
        initialValues.put(KEY_ENABLED, dto.Enabled);
        initialValues.put(KEY_INUSE, dto.InUse);
        // A null LastRefresh is left out of the values, so an insert stores NULL and an update
        // made from these values keeps the stored date unchanged.
        if (dto.LastRefresh != null)
        {
        	// Formats the date with the pattern of the dateFormat field, so the stored text
        	// follows that pattern and can be parsed back with it.
        	initialValues.put(KEY_LASTREFRESH, DateUtils.formatDate(dto.LastRefresh, dateFormat.toPattern()));
        }
        initialValues.put(KEY_NOTES, dto.Notes);
        initialValues.put(KEY_RDMSVERSION, dto.RDMSVersion);
        initialValues.put(KEY_STAFFEMAIL, dto.StaffEmail);
        initialValues.put(KEY_STAFFNAME, dto.StaffName);
		return initialValues;
	}

	@Override
	public String getKey()
	{
		return KEY_DEVICEID;
	}

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}

	@Override
	public String[] getWhereArgs(BaseDTO obj)
	{
		return null;
	}

	@Override
	public String getWhereClause(BaseDTO obj)
	{
		DeviceMobileDTO dto = (DeviceMobileDTO) obj;
		// Example: DeviceId 3 gives the clause DeviceId='3'.
		return KEY_DEVICEID + "='" + dto.DeviceId + "'";
	}
}
