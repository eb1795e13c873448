/*
 * Stores answer options in an SQLite "Answers" table and looks them up by assessment, question, id
 * or text. The static readers share one pattern: take dbLock, obtain a database through
 * getAvailableReadebledb, query and map rows, then close the cursor and call releaseSemaphore only
 * when a database was obtained. getAnswerMobileDTO turns a full row into an AMDTO and is reused by
 * the readers that fetch whole rows. The instance overrides supply the table name, key, columns,
 * content and an Id-based match clause to the base storage class. The two Mult helpers translate
 * semicolon-separated lists between answer ids and texts by calling the single-value lookups once
 * per item.
 */
package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellevan.rdmscollect.objects.AMDTO;
import com.vellevan.rdmscollect.objects.BaseDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnswerMobileDTOStorage extends BaseDTOStorage
{
	private static final String TABLE_NAME = "Answers";
	private static final String KEY_ANSWERID = "Id";
	private static final String KEY_QUESTIONID = "QuestionId";
	private static final String KEY_VISIBLE = "Visible";
	private static final String KEY_SORTORDER = "SortOrder";
	private static final String KEY_TEXT = "Text";
	private static final String KEY_ASMNTID = "AssessmentId";
	
	
	/**
	 * Text is declared not null, so inserting an AMDTO whose Txt is null fails at the database.
	 */
	public static String createCmd = "create table " + TABLE_NAME + " (" + KEY_ANSWERID + " integer primary key autoincrement, " + 
											  					KEY_QUESTIONID + " integer, " +
											  					KEY_VISIBLE + " boolean, " +
											  					KEY_SORTORDER + " integer, " +
											  					KEY_TEXT + " text not null, " +
											  					KEY_ASMNTID + " text);";
												 
			
	
	public static void createDBTable(SQLiteDatabase db)
	{
		dbCreate(db, createCmd);
	}
	public static boolean clearDBTable(SQLiteOpenHelper dbHelper)
	{
		return dbDeleteAll(dbHelper,TABLE_NAME);
	}
	
	/**
	 * Returns null, not an empty map, when the assessment has no answers, the database is
	 * unavailable or the query throws, so callers must check for null.
	 */
	public static Map<Integer,AMDTO> getAnswersForAssessment(SQLiteOpenHelper dbHelper, int assessmentId)
	{
		SQLiteDatabase db = null;
		Cursor ansCur = null;
		Map<Integer,AMDTO> retVal = null;
		
		synchronized(dbLock)
		{
			try
			{
				String whereClause =  KEY_ASMNTID + "='" + assessmentId + "'";
				db = getAvailableReadebledb(dbHelper);
				if(db != null)
				{
					// The SortOrder ordering is lost once rows go into the HashMap, which keeps no
					// order.
					ansCur = db.query(TABLE_NAME, null, whereClause, null, null, null, KEY_SORTORDER);
					if(ansCur != null && ansCur.moveToFirst())
					{						
						AMDTO a;
						retVal = new HashMap<Integer, AMDTO>();
						do
						{
							a = getAnswerMobileDTO(ansCur);
							// Answers with a sort order of zero or below are left out; the rest
							// are keyed by their primary-key Id, so each id appears once.
							if(a.SO > 0)
								retVal.put(a.Id, a);
						}
						while(ansCur.moveToNext());						
					}
				}
				else
					Log.v("AnswerMobileDTOStorage","getAnswersForAssessment(): db is NULL!!!");
			} 
			catch(Exception e)
			{
				e.printStackTrace();
			} 
			
			if(ansCur != null) 
				ansCur.close();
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
	

	/**
	 * Yields the ids of a question's answers in SortOrder order.
	 */
	public static List<Integer> getAnswers(SQLiteOpenHelper dbHelper, int questionId)
	{
		SQLiteDatabase db = null;
		Cursor ansCur = null;
		List<Integer> retVal = null;
		
		synchronized(dbLock)
		{
			try
			{
				String[] cols = new String[] {KEY_ANSWERID};
				String whereClause =  KEY_QUESTIONID + "='" + questionId + "'";
				db = getAvailableReadebledb(dbHelper);
				if(db != null)
				{
					ansCur = db.query(TABLE_NAME, cols, whereClause, null, null, null, KEY_SORTORDER);
					if(ansCur != null && ansCur.moveToFirst())
					{						
						do
						{
							// The list is created only on the first row, so a question with no
							// answers, a missing database or a failed query returns null rather
							// than an empty list.
							if(retVal == null)
								retVal = new ArrayList<Integer>();
							retVal.add(ansCur.getInt(0));
						}
						while(ansCur.moveToNext());
					}
				}
				else
					Log.v("AnswerMobileDTOStorage","getAnswers(): db is NULL!!!");
			} 
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			if(ansCur != null) 
				ansCur.close();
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
	
	
	public static AMDTO getAnswer(SQLiteOpenHelper dbHelper, int answerId)
	{
		SQLiteDatabase db = null;
		AMDTO retVal = null;
		Cursor c = null;
		
		synchronized(dbLock)
		{
			try
			{
				String whereClause =  KEY_ANSWERID + "='" + answerId + "'";
				db = getAvailableReadebledb(dbHelper);
				if(db != null)
				{
					// At most one row can match, because Id is the primary key.
					c = db.query(TABLE_NAME, null, whereClause, null, null, null, null);
					if(c != null && c.moveToFirst())
					{						
						retVal = getAnswerMobileDTO(c);
					}
				}
				else
					Log.v("AnswerMobileDTOStorage","getAnswer(): db is NULL!!!");
			} 
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			if(c != null) 
				c.close();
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

	/**
	 * Returns an empty string when no answer matches or the lookup fails, so callers cannot tell a
	 * missing answer from empty text.
	 */
	public static String getAnswerText(SQLiteOpenHelper dbHelper, int questionId, String answerId)
	{
		SQLiteDatabase db = null;
		String retVal = "";
		Cursor c = null;
		
		synchronized(dbLock)
		{
			try
			{
				db = getAvailableReadebledb(dbHelper);
				if(db != null)
				{
					StringBuilder whereClause = new StringBuilder();
					whereClause.append(KEY_QUESTIONID);
					whereClause.append("= ?");
					whereClause.append(" AND ");
					whereClause.append(KEY_ANSWERID);
					whereClause.append("= ?");
					
					// Both values are bound as arguments, so answerId is matched exactly as given,
					// including any spaces left over from splitting a list.
					String[] bindArgs = new String[] { Integer.toString(questionId), answerId };
					c = db.query(TABLE_NAME, null, whereClause.toString(), bindArgs, null, null, null);
					if(c != null && c.moveToFirst())
					{
						// Column 4 is Text in table-creation order.
						retVal = c.getString(4);
					}
				}
				else
					Log.v("AnswerMobileDTOStorage","getAnswerText(): db is NULL!!!");
			} 
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			if(c != null) 
				c.close();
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

	public static String getMultAnswerText(SQLiteOpenHelper dbHelper, int questionId, String answerIds)
	{
		StringBuilder retVal = new StringBuilder();
		try
		{
			// For example, "3;7" with answers "Yes" and "No" gives "Yes;No"; a separator is
			// appended only once the builder already holds text. A null answerIds throws inside
			// the try and yields an empty string.
			String[] ansArr = answerIds.split(";");
			for(String answerId:ansArr)
			{
				if(!retVal.toString().equals(""))
					retVal.append(";");
				retVal.append(getAnswerText(dbHelper, questionId, answerId));
			}
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return retVal.toString();
	}
	

	public static String getAnswerId(SQLiteOpenHelper dbHelper, int questionId, String answerText)
	{
		SQLiteDatabase db = null;
		String retVal = "";
		Cursor c = null;
		
		synchronized(dbLock)
		{
			try
			{
				db = getAvailableReadebledb(dbHelper);
				if(db != null)
				{
					StringBuilder whereClause = new StringBuilder();
					whereClause.append(KEY_QUESTIONID);
					whereClause.append("= ?");
					whereClause.append(" AND ");
					whereClause.append(KEY_TEXT);
					whereClause.append("= ?");
					
					String[] bindArgs = new String[] { Integer.toString(questionId), answerText };
					c = db.query(TABLE_NAME, null, whereClause.toString(), bindArgs, null, null, null);
					if(c != null && c.moveToFirst())
					{
						// Column 0 is Id; if several answers of the question share the same text,
						// the first row the query returns wins.
						retVal = Integer.toString(c.getInt(0));
					}
				}
				else
					Log.v("AnswerMobileDTOStorage","getAnswerId(): db is NULL!!!");
			} 
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			if(c != null) 
				c.close();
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
	
	public static String getMultAnswerIds(SQLiteOpenHelper dbHelper, int questionId, String answerText)
	{
		StringBuilder retVal = new StringBuilder();
		try
		{
			// Mirrors getMultAnswerText in the other direction: "Yes;No" becomes "3;7" when those
			// texts exist, and an unmatched item contributes an empty string.
			String[] ansArr = answerText.split(";");
			for(String answer:ansArr)
			{
				if(!retVal.toString().equals(""))
					retVal.append(";");
				retVal.append(getAnswerId(dbHelper, questionId, answer));
			}
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return retVal.toString();
	}
	
	
	public static AMDTO getAnswerMobileDTO(Cursor c)
	{
		AMDTO dto = new AMDTO();
		
		dto.Id = c.getInt(0);
		dto.QId = c.getInt(1);
		// The Visible column holds the boolean as an integer, so any value above zero reads as
		// true.
		dto.IsVis = (c.getInt(2)>0) ? true : false;
		dto.SO = c.getInt(3);
		dto.Txt = c.getString(4);
		dto.AssessmentId = c.getInt(5);
		
		return dto;
	}	
	
	@Override
	public String getTableName() 
	{
		return TABLE_NAME;
	}

	@Override
	public String getKey() 
	{
		return KEY_ANSWERID;
	}

	@Override
	public ContentValues getContent(BaseDTO obj) 
	{
		AMDTO dto = (AMDTO)obj;
		
		ContentValues initialValues = new ContentValues();
		// The Id is written explicitly, so a stored row keeps the id carried by the DTO instead of
		// getting an autoincrement value.
		initialValues.put(KEY_ANSWERID, dto.Id);
		initialValues.put(KEY_QUESTIONID, dto.QId);
		initialValues.put(KEY_VISIBLE, dto.IsVis);
		initialValues.put(KEY_SORTORDER, dto.SO);
		initialValues.put(KEY_TEXT, dto.Txt);
		initialValues.put(KEY_ASMNTID, dto.AssessmentId);
		
		return initialValues;
	}

	@Override
	public String[] getColumns() 
	{
		return new String[] {KEY_ANSWERID, KEY_QUESTIONID, KEY_VISIBLE, KEY_SORTORDER, KEY_TEXT, KEY_ASMNTID};
	}
	@Override
	public String getWhereClause(BaseDTO obj) 
	{
		AMDTO dto = (AMDTO)obj;
		// Updates and lookups through the base class match a row by its Id alone.
		return KEY_ANSWERID + "='" + dto.Id + "'"; 
	}

	@Override
	public String[] getWhereArgs(BaseDTO obj) 
	{		
		return null;
	}
	
}
