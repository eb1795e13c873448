/*
 * Persists records that pair a source assessment with a destination assessment and a name, in an
 * SQLite "AssessmentCopyOp" table. getCopyObjects lists the records for one source under dbLock,
 * using the same acquire, query, close and release sequence as the other storage classes. The
 * overrides give the base storage class the columns, content and a match clause. Records are
 * matched on source, destination and name rather than on their own id.
 */
package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellevan.rdmscollect.objects.AssessmentCopyOpMobileDTO;
import com.vellevan.rdmscollect.objects.BaseDTO;

import java.util.ArrayList;
import java.util.List;

public class AssessmentCopyOpMobileDTOStorage extends BaseDTOStorage
{
	private static final String TABLE_NAME = "AssessmentCopyOp";
	private static final String KEY_COPYID = "Id";
	private static final String KEY_SRCID = "SourceAssessment";
	private static final String KEY_NAME = "Name";
	private static final String KEY_DSTID = "DestAssessment";
	
	public static String createCmd = "create table " + TABLE_NAME + "(" + KEY_COPYID + " integer primary key autoincrement," + 
				KEY_SRCID + " integer," +
				KEY_NAME + " text," +
				KEY_DSTID + " integer" + ");";
	
	public static void createDBTable(SQLiteDatabase db)
	{
		dbCreate(db, createCmd);
	}
	public static boolean clearDBTable(SQLiteOpenHelper dbHelper)
	{
		return dbDeleteAll(dbHelper,TABLE_NAME);
	}
	
	public static List<AssessmentCopyOpMobileDTO> getCopyObjects(SQLiteOpenHelper dbHelper, int assessmentId)
	{
		SQLiteDatabase db = null;
		Cursor ansCur = null;
		List<AssessmentCopyOpMobileDTO> retVal = null;
		
		synchronized(dbLock)
		{
			try
			{
				db = getAvailableReadebledb(dbHelper);
				if(db != null)
				{					
					StringBuilder whereClause = new StringBuilder();
					whereClause.append(KEY_SRCID);
					whereClause.append("= ?");
					String[] bindArgs = new String[] { Integer.toString(assessmentId) };
					// Rows come back sorted by destination assessment id, and the source id is
					// passed as a bound argument.
					ansCur = db.query(TABLE_NAME, null, whereClause.toString(), bindArgs, null, null, KEY_DSTID);
					if(ansCur != null && ansCur.moveToFirst())
					{						
						AssessmentCopyOpMobileDTO dto;
						do
						{
							dto = new AssessmentCopyOpMobileDTO();
							dto.Id = ansCur.getInt(0);
							dto.SourceAssessment = ansCur.getInt(1);
							dto.Name = ansCur.getString(2);
							dto.DestAssessment = ansCur.getInt(3);
							
							// The list is created only on the first row, so a source with no
							// records, an unavailable database or a failed query returns null.
							if(retVal == null)
								retVal = new ArrayList<AssessmentCopyOpMobileDTO>();
							
							retVal.add(dto);
						}
						while(ansCur.moveToNext());
					}
				}
				else
					Log.v("AnswerDTOStorage","getAnswers(): db is NULL!!!");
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
	 * Maps a full row in table-creation order, the same mapping that getCopyObjects applies
	 * inline.
	 */
	public static AssessmentCopyOpMobileDTO getAssessmentCopyOpMobileDTOStorage(Cursor c)
	{
		AssessmentCopyOpMobileDTO dto = new AssessmentCopyOpMobileDTO();
		
		dto.Id = c.getInt(0);
		dto.SourceAssessment = c.getInt(1);
		dto.Name = c.getString(2);
		dto.DestAssessment = c.getInt(3);
		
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
		return KEY_COPYID;
	}

	@Override
	public ContentValues getContent(BaseDTO obj) 
	{
		AssessmentCopyOpMobileDTO dto = (AssessmentCopyOpMobileDTO)obj;
		ContentValues initialValues = new ContentValues();
		
		// Only the Id put depends on this check, and the other three columns are always written. A
		// zero or negative Id leaves the key out, so SQLite assigns one on insert.
		if(dto.Id > 0)
			initialValues.put(KEY_COPYID, dto.Id);		
			initialValues.put(KEY_SRCID, dto.SourceAssessment);
			initialValues.put(KEY_NAME, dto.Name);
			initialValues.put(KEY_DSTID, dto.DestAssessment);
		   
		
		return initialValues;
	}

	@Override
	public String[] getColumns() 
	{
	
		return new String[] {KEY_COPYID, KEY_SRCID, KEY_NAME, KEY_DSTID};
	}

	@Override
	public String getWhereClause(BaseDTO obj) 
	{
		AssessmentCopyOpMobileDTO dto = (AssessmentCopyOpMobileDTO)obj;
		// single quotes in the name are doubled so the literal stays intact
		String name = (dto.Name == null) ? null : dto.Name.replace("'", "''");
		// Two records with the same source, destination and name match the same rows.
		return KEY_SRCID + "='" + dto.SourceAssessment + "' AND " 
				+ KEY_DSTID + "='" + dto.DestAssessment + "' AND " 
				+ KEY_NAME + "='" + name + "'"; 
	}

	@Override
	public String[] getWhereArgs(BaseDTO obj) 
	{		
		return null;
	}
}
