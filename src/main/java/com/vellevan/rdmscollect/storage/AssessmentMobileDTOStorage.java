/*
 * Stores assessments in a SQLite table and rebuilds them from rows, keeping each assessment's
 * child assessment ids in one comma separated text column. The four static query methods share one
 * pattern: hold dbLock, take the database permit through getAvailableReadebledb, query by Id or
 * over the whole table, convert rows with getAssessmentMobileDTO, close the cursor and only then
 * call releaseSemaphore, which also closes the helper. Writes go through the inherited instance
 * operations, which use the getContent, getWhereClause and getWhereArgs defined here. getContent
 * and getAssessmentMobileDTO must stay matched in column order, date pattern and child list
 * format.
 */
package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellevan.rdmscollect.objects.AssessmentMobileDTO;
import com.vellevan.rdmscollect.objects.BaseDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class AssessmentMobileDTOStorage extends BaseDTOStorage {

	private static final String TABLE_NAME = "Assessments";
	private static final String KEY_ASSESSMENTID = "Id";
	private static final String KEY_NAME = "Name";
	private static final String KEY_SECTORID = "SectorId";
	private static final String KEY_SORTORDER = "SortOrder";
	private static final String KEY_DESCRIPTION = "Description";
	private static final String KEY_DATECREATED = "DateCreated";
	private static final String KEY_DATEUPDATED = "DateUpdated";
	private static final String KEY_CHILDREN = "Children";

	/**
	 * Column order here is what getAssessmentMobileDTO reads by index, 0 for Id through 7 for
	 * Children, because the queries pass a null column list and get every column in table order;
	 * adding or moving a column shifts those indexes.
	 */
	public static String createCmd = "create table " + TABLE_NAME + " ("
			+ KEY_ASSESSMENTID + " integer primary key, " + KEY_NAME
			+ " text not null, " + KEY_SECTORID + " integer, " + KEY_SORTORDER
			+ " integer, " + KEY_DESCRIPTION + " text, " + KEY_DATECREATED
			+ " text, " + KEY_DATEUPDATED + " text, " + KEY_CHILDREN + " String);";

	public AssessmentMobileDTOStorage() {
		
	}

	/**
	 * Runs createCmd on the given, already open database directly, without taking the permit or
	 * dbLock.
	 */
	public static void createDBTable(SQLiteDatabase db) {
		dbCreate(db, createCmd);
	}

	/**
	 * True only if at least one row was removed, so clearing an already empty table gives false.
	 */
	public static boolean clearDBTable(SQLiteOpenHelper dbHelper) {
		return dbDeleteAll(dbHelper,TABLE_NAME);		
	}

	/**
	 * Reads the parent row by Id, copies its child id list, then fetches each child with
	 * getAssessmentById. Child ids with no row are skipped, so the result can be shorter than the
	 * parent's list; e.g. Children [4, 9] where only 4 exists yields one assessment. An unknown
	 * parent or an unavailable database gives an empty list.
	 */
	public static List<AssessmentMobileDTO> getChildAssessments(SQLiteOpenHelper dbHelper,int assessmentId) {
		List<AssessmentMobileDTO> retVal = new ArrayList<AssessmentMobileDTO>();
		List<Integer> childIds = new ArrayList<Integer>();
		Cursor c = null;
		SQLiteDatabase db = null;
		// The nested getAssessmentById calls lock dbLock again on the same thread, which Java
		// monitors allow.
		synchronized (dbLock) {
			try {
				db = getAvailableReadebledb(dbHelper);
				if (db != null) {
					StringBuilder whereClause = new StringBuilder();
					whereClause.append(KEY_ASSESSMENTID).append("= ?");
					String[] bindArgs = { Integer.toString(assessmentId) };
					c = db.query(TABLE_NAME, null, whereClause.toString(),
							bindArgs, null, null, null);
					if (c != null && c.moveToFirst()) {
			        	AssessmentMobileDTO parent  = getAssessmentMobileDTO(c);
			        	childIds.addAll(parent.Children);
					}
				}
				else
				{
					Log.v("AssessmentMobileDTOStorage","getAssessmentName(): db is NULL!!!");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The cursor is closed before releaseSemaphore, because that call closes the helper
			// and with it the database the cursor reads from.
			if (c != null)
				c.close();
			if (db != null) {
				try {
					releaseSemaphore(dbHelper);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Children are loaded only after the semaphore is released, as it is not reentrant
			for(int childId: childIds) {
				AssessmentMobileDTO child = getAssessmentById(dbHelper,childId);
				if(child != null) {
					retVal.add(child);
				}
			}
			return retVal;
		}

	}

	/**
	 * Returns the assessment with this Id, or null when no row matches, the database is
	 * unavailable or converting the row throws.
	 */
	public static AssessmentMobileDTO getAssessmentById(SQLiteOpenHelper dbHelper,int assessmentId) {
		AssessmentMobileDTO retVal = null;
		Cursor c = null;
		SQLiteDatabase db = null;
		synchronized (dbLock) {
			try {
				db = getAvailableReadebledb(dbHelper);
				if (db != null) {
					StringBuilder whereClause = new StringBuilder();
					whereClause.append(KEY_ASSESSMENTID).append("= ?");
					String[] bindArgs = { Integer.toString(assessmentId) };
					c = db.query(TABLE_NAME, null, whereClause.toString(),
							bindArgs, null, null, null);
					if (c != null && c.moveToFirst()) {
			        	retVal = getAssessmentMobileDTO(c);
					}
				}
				else
				{
					Log.v("AssessmentMobileDTOStorage","getAssessmentName(): db is NULL!!!");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (c != null)
				c.close();
			if (db != null) {
				try {
					releaseSemaphore(dbHelper);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return retVal;
		}

	}
	
	/**
	 * Returns rows ordered by SortOrder ascending, keeping only those with SortOrder above zero,
	 * so rows ordered 0 or below are left out. If converting a row throws, the catch ends the loop
	 * and the rows already added are still returned.
	 */
	public static List<AssessmentMobileDTO> getAssessments(SQLiteOpenHelper dbHelper) {
		List<AssessmentMobileDTO> retVal = new ArrayList<AssessmentMobileDTO>();
		Cursor ansCur = null;
		SQLiteDatabase db = null;
		synchronized (dbLock) {
			try {
				db = getAvailableReadebledb(dbHelper);
				if (db != null) {
					ansCur = db.query(TABLE_NAME, null, null,
							null, null, null, KEY_SORTORDER);
					if (ansCur != null && ansCur.moveToFirst()) {
						do {
							AssessmentMobileDTO assessment  = getAssessmentMobileDTO(ansCur);
							if(assessment.SortOrder > 0) {
								retVal.add(assessment);
							}
						} while (ansCur.moveToNext());
					}
				}
				else
				{
					Log.v("AnswerDTOStorage","getAnswers(): db is NULL!!!");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			if (ansCur != null)
				ansCur.close();
			if (db != null) {
				try {
					releaseSemaphore(dbHelper);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return retVal;
		}
		
	}
	
	/**
	 * Reads column 1, Name, straight from the cursor without building the whole object; an empty
	 * string comes back when no row matches or the database is unavailable.
	 */
	public static String getAssessmentName(SQLiteOpenHelper dbHelper,int assessmentId) {
		String retVal = "";
		Cursor c = null;
		SQLiteDatabase db = null;
		synchronized (dbLock) {
			try {
				db = getAvailableReadebledb(dbHelper);
				if(db != null) {
					StringBuilder whereClause = new StringBuilder();
					whereClause.append(KEY_ASSESSMENTID).append("= ?");
					String[] bindArgs = { Integer.toString(assessmentId) };
					c = db.query(TABLE_NAME, null, whereClause.toString(),
							bindArgs, null, null, null);
					if (c != null && c.moveToFirst()) {
						retVal = c.getString(1);
					}
				}
				else
				{
					Log.v("AssessmentMobileDTOStorage","getAssessmentName(): db is NULL!!!");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (c != null)
				c.close();
			if (db != null) {
				try {
					releaseSemaphore(dbHelper);
					} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return retVal;
		}
	}

	/**
	 * Converts the cursor's current row by fixed column index, so the cursor must hold all columns
	 * in createCmd order.
	 */
	public static AssessmentMobileDTO getAssessmentMobileDTO(Cursor c) {
		AssessmentMobileDTO dto = new AssessmentMobileDTO();
		dto.Id = c.getInt(0);
		dto.Name = c.getString(1);
		dto.SectorId = c.getInt(2);
		dto.SortOrder = c.getInt(3);
		dto.Description = c.getString(4);
		// A null or empty date text, or text not matching the stored pattern, becomes the current
		// time rather than staying null; DateUpdated below follows the same rule.
		try {
			String dateString = c.getString(5);
			if (dateString != null && !dateString.equals("")) {
				dto.DateCreated = DateUtils.parseDate(dateString, dateFormats);
			} else {
				dto.DateCreated = new Date();
			}
		} catch (DateParseException e) {
			e.printStackTrace();
			dto.DateCreated = new Date();
		}
		try {
			String dateString = c.getString(6);
			if (dateString != null && !dateString.equals("")) {
				dto.DateUpdated = DateUtils.parseDate(dateString, dateFormats);
			} else {
				dto.DateUpdated = new Date();
			}
		} catch (DateParseException e) {
			e.printStackTrace();
			dto.DateUpdated = new Date();
		}
		// The Children text is split on commas, e.g. "4,9,12" gives [4, 9, 12], and an empty
		// string gives an empty list. A non-numeric piece throws NumberFormatException out of this
		// method.
		dto.Children = new ArrayList<Integer>();
		String cList = c.getString(7);
		if(!cList.equals("")) {
			String[] childrenList = cList.split(",");
			if(childrenList != null && childrenList.length > 0) {
				for(String child :childrenList)  {
					dto.Children.add(Integer.parseInt(child));
				}
			}
		}
		return dto;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public ContentValues getContent(BaseDTO obj) {
		AssessmentMobileDTO dto = (AssessmentMobileDTO)obj;
		ContentValues initialValues = new ContentValues();
		
		initialValues.put(KEY_ASSESSMENTID, dto.Id);
		initialValues.put(KEY_NAME, dto.Name);
		initialValues.put(KEY_SECTORID, dto.SectorId);
		initialValues.put(KEY_SORTORDER, dto.SortOrder);
		initialValues.put(KEY_DESCRIPTION, dto.Description);
		// A null date leaves its column out of the values, so an insert stores null there and an
		// update keeps the value already in the row.
		if (dto.DateCreated != null)
			initialValues.put(KEY_DATECREATED,
					DateUtils.formatDate(dto.DateCreated, dateFormat.toPattern()));
		if (dto.DateUpdated != null)
			initialValues.put(KEY_DATEUPDATED,
					DateUtils.formatDate(dto.DateUpdated, dateFormat.toPattern()));
		
		// Child ids are stored as a comma separated list
		StringBuilder sb = new StringBuilder();
		// A separator goes before every id except the first, so [4, 9] becomes "4,9"; null or
		// empty Children store an empty string, which getAssessmentMobileDTO reads back as an
		// empty list.
		if(dto.Children != null) {
			for(Integer child : dto.Children) {
				if(!sb.toString().equals("")) {
					sb.append(",");
				}
				sb.append(child);
			}
		}
		initialValues.put(KEY_CHILDREN, sb.toString());
		return initialValues;
	}

	@Override
	public String[] getColumns() {
		return new String[] { KEY_ASSESSMENTID, KEY_NAME, KEY_SECTORID,
				KEY_SORTORDER, KEY_DESCRIPTION, KEY_DATECREATED, KEY_DATEUPDATED,
				KEY_CHILDREN };
	}

	@Override
	public String getKey() {
		return KEY_ASSESSMENTID;
	}

	@Override
	public String getWhereClause(BaseDTO obj) {
		AssessmentMobileDTO dto = (AssessmentMobileDTO)obj;
		// The id goes into the clause as a quoted literal, e.g. Id 5 gives Id='5', so getWhereArgs
		// has nothing to bind.
		return KEY_ASSESSMENTID + "=" + "'" + dto.Id + "'";
	}
	
	@Override
	public String[] getWhereArgs(BaseDTO obj) {
		return null;
	}
	}
