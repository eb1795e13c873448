/*
 * Stores user records in the Users table and offers a row count, a cursor-to-RemoteUserDTO reader
 * and the overrides that let inherited storage code write and match rows. Rows are identified by
 * AccountID rather than by the autoincrement _id. DateUpdated is kept as text, formatted and
 * parsed with the inherited date patterns.
 */
package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellevan.rdmscollect.objects.BaseDTO;
import com.vellevan.rdmscollect.objects.RemoteUserDTO;

import java.util.Date;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class RemoteUserMobileDTOStorage extends BaseDTOStorage {
    private static final String TABLE_NAME = "Users";
    private static final String KEY_DATAID = "_id";
    private static final String KEY_ACCOUNTID = "AccountID";
    private static final String KEY_USERNAME = "UserName";
    private static final String KEY_USERID = "UserID";
    private static final String KEY_ENABLED = "Enabled";
    private static final String KEY_DATEUPDATED = "DateUpdated";

    static public String createCmd =
            "create table Users (_id integer primary key autoincrement, AccountID integer, UserName text, UserID integer, Enabled boolean, DateUpdated text);";

    /**
     * Counts every row in Users through the cursor's count; returns 0 when no database is
     * available or the query fails, the same as for an empty table.
     */
    public static int userCount(SQLiteOpenHelper dbHelper){
        int assNum = 0;
        Cursor c = null;
        SQLiteDatabase db = null;

        synchronized (dbLock){
            try{
                if((db = getAvailableReadebledb(dbHelper)) != null){
                    if((c = db.query(TABLE_NAME, null, null, null, null, null, null))!=null){
                        assNum = c.getCount();
                    }
                }
                else{
                    Log.v("AssessmentMobileDTOStorage", "getAssessmentName(): db is NULL!!!");
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            if (c != null) c.close();
            if(db != null){
                try{
                    releaseSemaphore(dbHelper);
                }
                catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return assNum;
    }

    static public void createDBTable(SQLiteDatabase db){
        dbCreate(db, createCmd);
    }

    static public boolean clearDBTable(SQLiteOpenHelper dbHelper){
        return dbDeleteAll(dbHelper,TABLE_NAME);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getKey() {
        // The key is AccountID, not _id, and getWhereClause matches on the same column, so writes
        // find users by account.
        return KEY_ACCOUNTID;
    }

    @Override
    public ContentValues getContent(BaseDTO obj) {
        RemoteUserDTO dto = (RemoteUserDTO) obj;
        // _id is left out, so SQLite assigns it on insert.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ACCOUNTID, dto.AccountID);
        initialValues.put(KEY_USERNAME, dto.UserName);
        initialValues.put(KEY_USERID, dto.UserID);
        initialValues.put(KEY_ENABLED, dto.Enabled);
        // DateUpdated is written only when set, formatted with the pattern of the inherited
        // dateFormat; a null date leaves the column out of the values.
        if(dto.DateUpdated != null){
            initialValues.put(KEY_DATEUPDATED, DateUtils.formatDate(dto.DateUpdated, dateFormat.toPattern()));
        }
        return initialValues;
    }

    @Override
    public String[] getColumns() {
        return new String[] {KEY_DATAID, KEY_ACCOUNTID , KEY_USERNAME , KEY_USERID, KEY_ENABLED, KEY_DATEUPDATED};
    }

    @Override
    public String getWhereClause(BaseDTO obj) {
        RemoteUserDTO dto = (RemoteUserDTO) obj;
        // The account id is quoted inline, e.g. 5 gives AccountID='5', so getWhereArgs returns
        // null.
        return KEY_ACCOUNTID + "='" + dto.AccountID + "'";
    }

    @Override
    public String[] getWhereArgs(BaseDTO obj) {
        return null;
    }

    /**
     * Reads a RemoteUserDTO from the cursor's current row, skipping _id at index 0, so the cursor
     * must carry all six columns in the order getColumns lists them. DateUpdated falls back to the
     * current time when the stored text is null or empty, or when it fails to parse against the
     * inherited dateFormats.
     */
    public static RemoteUserDTO getMessageDTO( Cursor c ) {
        RemoteUserDTO dto = new RemoteUserDTO();
        dto.AccountID = c.getInt( 1 );
        dto.UserName = c.getString( 2 );
        dto.UserID = c.getInt( 3 );
        dto.Enabled = ( c.getInt( 4 ) > 0 );
        try {
            String d = c.getString( 5);
            if(d == null || "".equals(d)){
                dto.DateUpdated = new Date();
            }
            else {
                dto.DateUpdated = DateUtils.parseDate(c.getString(5), dateFormats);
            }
        }
        catch( DateParseException dpe ) {
            dpe.printStackTrace();
            dto.DateUpdated = new Date();
        }

        return dto;
    }
}
