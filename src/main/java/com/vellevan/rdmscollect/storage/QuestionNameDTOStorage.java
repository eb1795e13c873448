/*
 * Keeps one name per question, tagged with an assessment, in the QuestionName table and offers the
 * rows as two lookup maps: id to name and name to id. Both readers take dbLock, obtain a database
 * through getAvailableReadebledb, close the cursor and call releaseSemaphore when a database was
 * obtained. Failures are logged or printed instead of thrown. The overrides describe the table so
 * inherited storage code can write QuestionNameDTO rows matched by QuestionID.
 */
package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellevan.rdmscollect.objects.BaseDTO;
import com.vellevan.rdmscollect.objects.QuestionNameDTO;

import java.util.LinkedHashMap;
import java.util.Map;

public class QuestionNameDTOStorage extends BaseDTOStorage {
    private static final String TABLE_NAME = "QuestionName";
    private static final String KEY_QUESTIONID = "QuestionID";
    private static final String KEY_NAME = "Name";
    /**
     * This constant must match the column name in createCmd exactly, or queries and writes name a
     * column that does not exist.
     */
    private static final String KEY_ASSESSMENTID = "AddssessmentId";


    /**
     * QuestionID is a plain integer primary key without autoincrement, so rows keep the ids they
     * are written with.
     */
    static public String createCmd =
            "create table QuestionName (QuestionID integer primary key,Name text,AddssessmentId integer );";

    static public void createDBTable( SQLiteDatabase db ) {
        dbCreate( db, createCmd );
    }

    static public boolean clearDBTable( SQLiteOpenHelper dbHelper ) {
        return dbDeleteAll( dbHelper, TABLE_NAME );
    }


    /**
     * Returns question id to name for one assessment. The map is never null: it is empty when
     * nothing matches, no database is available or the query fails. A LinkedHashMap keeps cursor
     * order, and with no ORDER BY that order is whatever SQLite returns.
     */
    public static Map< Integer, String > getIdMap( SQLiteOpenHelper dbHelper , int asmntId) {
        Map< Integer, String > retVal = new LinkedHashMap< Integer, String >();
        Cursor c = null;
        SQLiteDatabase db = null;

        synchronized ( dbLock ) {
            try {
                if ( ( db = getAvailableReadebledb( dbHelper ) ) != null ) {
                    StringBuilder whereClause = new StringBuilder();
                    whereClause.append( KEY_ASSESSMENTID ).append( "= ?" );
                    String[] bindArgs = { Integer.toString( asmntId ) };

                    // SELECT * FROM QuestionName WHERE AddssessmentId == ?;
                    if ( ( c = db.query( TABLE_NAME, null, whereClause.toString(), bindArgs, null, null, null ) ) != null ) {
                        if ( c.moveToFirst() ) {
                            do {
                                // Index 0 is QuestionID and 1 is Name because the query selects
                                // all columns in table order.
                                retVal.put( c.getInt( 0 ), c.getString( 1 ) );
                            }
                            while ( c.moveToNext() );
                        }
                    }
                }
                else {
                    Log.v( "QuestionNameDTOStorage", "getIdMap(): db is NULL!!!" );
                }
            }
            catch( Exception e ) {
                e.printStackTrace();
            }

            if( c != null ) c.close();
            if( db != null ) {
                try {
                    releaseSemaphore( dbHelper );
                }
                catch( InterruptedException e ) {
                    e.printStackTrace();
                }
            }
        }

        return retVal;
    }


    /**
     * Same query as getIdMap with key and value swapped. Names are not unique in the table, so
     * when two questions share a name the row read later overwrites the earlier one; e.g. rows (4,
     * "Q") then (9, "Q") give "Q" mapped to 9.
     */
    public static Map< String, Integer > getNameMap( SQLiteOpenHelper dbHelper ,int asmntId) {
        Map< String, Integer > retVal = new LinkedHashMap< String, Integer >();
        Cursor c = null;
        SQLiteDatabase db = null;

        synchronized ( dbLock ) {
            try {
                if ( ( db = getAvailableReadebledb( dbHelper ) ) != null ) {
                    StringBuilder whereClause = new StringBuilder();
                    whereClause.append( KEY_ASSESSMENTID ).append( "= ?" );
                    String[] bindArgs = { Integer.toString( asmntId ) };

                    // SELECT * FROM QuestionName WHERE AddssessmentId == ?;
                    if ( ( c = db.query( TABLE_NAME, null, whereClause.toString(), bindArgs, null, null, null ) ) != null ) {
                        if ( c.moveToFirst() ) {
                            do {
                                retVal.put( c.getString( 1 ), c.getInt( 0 ) );
                            }
                            while ( c.moveToNext() );
                        }
                    }
                }
                else {
                    Log.v( "QuestionNameDTOStorage", "getNameMap(): db is NULL!!!" );
                }
            }
            catch( Exception e ) {
                e.printStackTrace();
            }

            if( c != null ) c.close();
            if( db != null ) {
                try {
                    releaseSemaphore( dbHelper );
                }
                catch( InterruptedException e ) {
                    e.printStackTrace();
                }
            }
        }

        return retVal;
    }


    @Override
    public String[] getColumns() {
        return new String[] { KEY_QUESTIONID, KEY_NAME ,KEY_ASSESSMENTID};
    }

    @Override
    public String getKey() {
        return KEY_QUESTIONID;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ContentValues getContent( BaseDTO obj ) {
        QuestionNameDTO dto = (QuestionNameDTO) obj;
        ContentValues initialValues = new ContentValues();
        initialValues.put( KEY_QUESTIONID, dto.QuestionId );
        initialValues.put( KEY_NAME, dto.Name );
        initialValues.put( KEY_ASSESSMENTID,dto.AssessmentId );
        return initialValues;
    }

    @Override
    public String getWhereClause( BaseDTO obj ) {
        // Matches on QuestionID with the value quoted inline, e.g. 12 gives QuestionID='12', which
        // is why getWhereArgs returns null.
        return KEY_QUESTIONID + "='" + ( (QuestionNameDTO) obj ).QuestionId + "'";
    }

    @Override
    public String[] getWhereArgs( BaseDTO obj ) {
        return null;
    }
}
