/*
 * Stores question rows in the Questions table and reads them back as QMDTO objects or as lighter
 * id and text lists. Each static reader takes dbLock, gets a database from the inherited
 * getAvailableReadebledb helpers, queries, closes its cursor and calls releaseSemaphore once a
 * database was obtained. Exceptions are printed, not thrown, so callers see null or an empty
 * result instead. Rows become objects through the cursor overload of getQuestionMobileDTO, which
 * reads columns by position. getColumns, getContent and getWhereClause give the inherited storage
 * code what it needs to write a QMDTO.
 */
package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellevan.rdmscollect.objects.BaseDTO;
import com.vellevan.rdmscollect.objects.QMDTO;
import com.vellevan.rdmscollect.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuestionMobileDTOStorage extends BaseDTOStorage {
    public static final String TABLE_NAME = "Questions";
    public static final String KEY_QUESTIONID = "_id";
    public static final String KEY_TYPE = "Type";
    public static final String KEY_TEXT = "Text";
    public static final String KEY_HELPTEXT = "HelpText";
    public static final String KEY_REQUIRED = "Required";
    public static final String KEY_VISIBLE = "Visible";
    public static final String KEY_SORTORDER = "SortOrder";
    public static final String KEY_CATEGORYID = "CategoryId";
    public static final String KEY_ANSWERS = "Answers";
    public static final String KEY_REFQUESTIONTYPE = "refQuestionTypeID";
    public static final String KEY_ASMNTID = "AssessmentId";


    /**
     * Column order here fixes positions 0 to 10 used by the cursor overload of
     * getQuestionMobileDTO, because the readers query with a null projection and so get every
     * column in table order; adding or moving a column means changing those indexes too.
     */
    static public String createCmd =
            "create table Questions (_id integer primary key autoincrement, Type integer, Text text not null, HelpText text, Required boolean, Visible boolean, SortOrder integer, CategoryId integer, Answers String, refQuestionTypeID integer, AssessmentId text);";

    static public void createDBTable( SQLiteDatabase db ) {
        dbCreate( db, createCmd );
    }

    static public boolean clearDBTable( SQLiteOpenHelper dbHelper ) {
        return dbDeleteAll(dbHelper,TABLE_NAME);
    }


    /**
     * Returns the listed questions of one assessment, keyed by question id. The result is null
     * when no database is available, the query throws or no row matches, and an empty map when
     * rows exist but none has a positive sort order. Rows arrive sorted by SortOrder, but a
     * HashMap does not keep that order, so callers needing it have to sort by SO themselves.
     */
    static public Map< Integer, QMDTO > getQuestionsForAssessment( SQLiteOpenHelper dbHelper, int assessmentId ) {
        Map< Integer, QMDTO > retVal = null;
        Cursor c = null;
        SQLiteDatabase db = null;

        synchronized ( dbLock ) {
            try {
                if ( ( db = getAvailableReadebledb( dbHelper ) ) != null ) {
                    StringBuilder whereClause = new StringBuilder();
                    whereClause.append( KEY_ASMNTID ).append( "= ?" );
                    String[] bindArgs = { Integer.toString( assessmentId ) };

                    // SELECT * FROM Questions WHERE AssessmentId == ? ORDER BY SortOrder;
                    if ( ( c = db.query( TABLE_NAME, null, whereClause.toString(), bindArgs, null, null, KEY_SORTORDER ) ) != null ) {
                        if ( c.moveToFirst() ) {
                            // The map is created only once a first row exists, which is what makes
                            // the no-row result null rather than empty.
                            retVal = new HashMap< Integer, QMDTO >();
                            do {
                                QMDTO q = getQuestionMobileDTO( dbHelper, c, false );
                                if ( q.SO > 0 ) { // only questions with a positive sort order are listed
                                    retVal.put( q.Id, q );
                                }
                            }
                            while ( c.moveToNext() );
                        }
                    }
                }
                else {
                    Log.v( "QuestionMobileDTOStorage", "getQuestions(): db is NULL!!!" );
                }
            }
            catch( Exception e ) {
                e.printStackTrace();
            }

            // Cleanup sits after the catch but inside the synchronized block, so the cursor is
            // closed and the semaphore released whether or not the query threw.
            if( c != null ) c.close();
            if( db != null ) {
                try {
                    releaseSemaphore( dbHelper );
                }
                catch(InterruptedException ie2) {
                    ie2.printStackTrace();
                }
            }
        }

        return retVal;
    }


    /**
     * Returns the ids of the listed questions in one category, in ascending SortOrder because the
     * list keeps the query's order. Null and empty results follow the same rules as
     * getQuestionsForAssessment. Example: rows with SortOrder 3, 0 and 1 come back as the ids of
     * the 1 row and the 3 row, in that order.
     */
    static public List< Integer > getQuestions( SQLiteOpenHelper dbHelper, int catId, boolean getAnswers ) {
        List< Integer > retVal = null;
        Cursor c = null;
        SQLiteDatabase db = null;

        synchronized ( dbLock ) {
            try {
                if ( ( db = getAvailableReadebledbWithoutLock( dbHelper ) ) != null ) {
                    StringBuilder whereClause = new StringBuilder();
                    whereClause.append( KEY_CATEGORYID ).append( "= ?" );
                    String[] bindArgs = { Integer.toString( catId ) };

                    // SELECT * FROM Questions WHERE CategoryId == ? ORDER BY SortOrder;
                    if ( ( c = db.query( TABLE_NAME, null, whereClause.toString(), bindArgs, null, null, KEY_SORTORDER ) ) != null ) {
                        if ( c.moveToFirst() ) {
                            retVal = new ArrayList< Integer >();
                            do {
                                QMDTO q = getQuestionMobileDTO( dbHelper, c, getAnswers );
                                if ( q.SO > 0 ) { // only questions with a positive sort order are listed
                                    retVal.add( q.Id );
                                }
                            }
                            while ( c.moveToNext() );
                        }
                    }
                }
                else {
                    Log.v( "QuestionMobileDTOStorage", "getQuestions(): db is NULL!!!" );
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
                catch(InterruptedException ie2) {
                    ie2.printStackTrace();
                }
            }
        }

        return retVal;
    }

    /**
     * Returns id and text pairs for every question of an assessment, with no sort-order filter and
     * no ORDER BY, so the order is whatever SQLite returns. Unlike the other readers the list is
     * never null: it stays empty when nothing matches or a failure occurs.
     */
    static public List<SQuestionItem> getQuestions(SQLiteOpenHelper dbHelper, int selectedAsseId) {

        // Only _id and Text are fetched, so in this cursor index 0 is the id and 1 the text, not
        // the table positions used by the other readers.
        String[] col=new String[] {KEY_QUESTIONID,KEY_TEXT};
        String selection="AssessmentId == " + selectedAsseId;
        List<SQuestionItem> qlist = new ArrayList<SQuestionItem>();
        SQLiteDatabase db = null;
        Cursor c=null;

        synchronized ( dbLock ) {
            try {
                db = getAvailableReadebledb( dbHelper );
                c = db.query(TABLE_NAME, col, selection, null, null, null, null);
                if (c != null && c.getCount() > 0) {
                    CharSequence[] result = new CharSequence[c.getCount()];
                    if (c.moveToFirst()){
                        result[0] = c.getString(0);
                        qlist.add(new SQuestionItem(c.getInt(0),c.getString(1)));
                        while (c.moveToNext()){
                            qlist.add(new SQuestionItem(c.getInt(0),c.getString(1)));
                        }
                    }
                }
            }
            catch( Exception e ) {
                e.printStackTrace();
            }
        }

        // The cursor is closed and the semaphore released after the lock block; releaseSemaphore
        // runs only when a database was obtained.
        if( c != null ) c.close();
        if( db != null ) {
            try {
                releaseSemaphore( dbHelper );
            }
            catch(InterruptedException ie2) {
                ie2.printStackTrace();
            }
        }

        return qlist;
    }

    /**
     * Looks up one question by _id and builds it through the cursor overload. Returns null when
     * the id is missing, no database is available or the query throws; since _id is the primary
     * key, at most one row matches.
     */
    static public QMDTO getQuestionMobileDTO( SQLiteOpenHelper dbHelper, int questionId, boolean getAnswers ) {
        QMDTO retVal = null;
        Cursor c = null;
        SQLiteDatabase db = null;

        synchronized ( dbLock ) {
            try {
                if ( ( db = getAvailableReadebledb( dbHelper ) ) != null ) {
                    StringBuilder whereClause = new StringBuilder();
                    whereClause.append( KEY_QUESTIONID ).append( "= ?" );
                    String[] bindArgs = { Integer.toString( questionId ) };

                    // SELECT * FROM Questions WHERE _id == ? ORDER BY SortOrder;
                    if ( ( c = db.query( TABLE_NAME, null, whereClause.toString(), bindArgs, null, null, KEY_SORTORDER ) ) != null ) {
                        if ( c.moveToFirst() ) {
                            retVal = getQuestionMobileDTO( dbHelper, c, getAnswers );
                        }
                    }
                }
                else {
                    Log.v( "QuetionDTOStorage", "getQuestionMobileDTO(): db is NULL!!!" );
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
                catch(InterruptedException ie2) {
                    ie2.printStackTrace();
                }
            }
        }

        return retVal;
    }


    /**
     * Builds a QMDTO from the row the cursor currently points at without moving the cursor, so
     * callers position it first. It needs a cursor over all eleven columns in table order.
     */
    static public QMDTO getQuestionMobileDTO( SQLiteOpenHelper dbHelper, Cursor c, boolean getAnswers ) {
        QMDTO dto = new QMDTO();
        dto.Id = c.getInt( 0 );
        dto.Type = c.getInt( 1 );
        dto.Txt = c.getString( 2 );
        dto.HT = c.getString( 3 );
        // Required and Visible come back as integers and any value above 0 counts as true, so 1
        // gives true and 0 gives false.
        dto.Req = ( c.getInt( 4 ) > 0 );
        dto.IsVis = ( c.getInt( 5 ) > 0 );
        dto.SO = c.getInt( 6 );
        dto.CId = c.getInt( 7 );
        // Answers are kept as one string column, written with StringUtils.parseIntList in
        // getContent and read here with StringUtils.parseIntString.
        dto.Ans = StringUtils.parseIntString( c.getString( 8 ) );
        dto.QTID= c.getInt( 9 );
        dto.AssessmentId = c.getInt( 10 );

        return dto;
    }

    @Override
    public String[] getColumns() {
        // Same order as createCmd and as the cursor indexes in getQuestionMobileDTO.
        return new String[] { KEY_QUESTIONID, KEY_TYPE, KEY_TEXT, KEY_HELPTEXT, KEY_REQUIRED, KEY_VISIBLE, KEY_SORTORDER, KEY_CATEGORYID, KEY_ANSWERS, KEY_REFQUESTIONTYPE, KEY_ASMNTID };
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
        ContentValues initialValues = new ContentValues();
        QMDTO dto = (QMDTO)obj;
        // The explicit _id is included, so a written row keeps dto.Id instead of taking a new
        // autoincrement value.
        initialValues.put(KEY_QUESTIONID, dto.Id);
        initialValues.put(KEY_TYPE, dto.Type);
        initialValues.put(KEY_TEXT, dto.Txt);
        initialValues.put(KEY_HELPTEXT, dto.HT);
        initialValues.put(KEY_REQUIRED, dto.Req);
        initialValues.put(KEY_VISIBLE, dto.IsVis);
        initialValues.put(KEY_SORTORDER, dto.SO);
        initialValues.put(KEY_CATEGORYID, dto.CId);
        initialValues.put(KEY_ANSWERS, StringUtils.parseIntList( dto.Ans ));
        initialValues.put(KEY_REFQUESTIONTYPE, dto.QTID);
        initialValues.put(KEY_ASMNTID, dto.AssessmentId);
        return initialValues;
    }

    @Override
    public String getWhereClause( BaseDTO obj ) {
        // Matches the row by id with the value inlined and quoted, e.g. Id 42 gives _id='42';
        // getWhereArgs returns null because nothing is left to bind.
        return KEY_QUESTIONID + "='" + ((QMDTO)obj).Id + "'";
    }

    @Override
    public String[] getWhereArgs( BaseDTO obj ) {
        return null;
    }
}
