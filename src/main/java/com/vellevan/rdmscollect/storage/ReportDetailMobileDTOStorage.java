/*
 * Keeps report detail rows, one answer per question within a report, in the SQLite table
 * ReportDetails, and turns them into ReportDetailMobileDTO objects. Each static query method runs
 * under dbLock, gets a database from the base storage helpers, runs a parameterised query or
 * delete, and maps rows by column position. It then closes the cursor and releases the semaphore,
 * but only if a database was obtained. The instance overrides give the base class the table name,
 * key, columns, row filter and ContentValues for its generic operations.
 */
package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellevan.rdmscollect.objects.BaseDTO;
import com.vellevan.rdmscollect.objects.ReportDetailMobileDTO;
import com.vellevan.rdmscollect.utils.QuestionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReportDetailMobileDTOStorage extends BaseDTOStorage {
	private final static String KEY_REPORTHEADERGUID = "ReportHeaderGuid";
	private final static String KEY_REPORTHEADERID = "ReportHeaderId";
	private final static String KEY_REPORTDETAILID = "Id";
	private final static String KEY_QUESTIONID = "QuestionId";
	private final static String KEY_ANSWERTEXT = "AnswerText";
	private final static String KEY_NOTE = "Note";

	/**
	 * The column order here (Id, QuestionId, AnswerText, Note, ReportHeaderGuid, ReportHeaderId)
	 * sets the positions 0 to 5 that the cursor mapper and getImagesForReport read, so reordering
	 * columns breaks those reads.
	 */
	public static String createCmd = "create table ReportDetails (Id integer primary key autoincrement, " + KEY_QUESTIONID
			+ " integer, " + KEY_ANSWERTEXT + " text not null, " + KEY_NOTE + " text, " + KEY_REPORTHEADERGUID
			+ " text not null, " + KEY_REPORTHEADERID + " integer);";

	private static final String TABLE_NAME = "ReportDetails";

	public static void createDBTable(SQLiteDatabase db) {
		dbCreate(db, createCmd);
	}

	public static boolean clearDBTable(SQLiteOpenHelper dbHelper) {
		return dbDeleteAll(dbHelper, TABLE_NAME);
	}

	/**
	 * Returns every detail row of one report, or null (not an empty list) when the report has no
	 * rows, no database is available or the query throws.
	 */
	public static List<ReportDetailMobileDTO> getDetails(SQLiteOpenHelper dbHelper, String reportHeaderGuid) {
		List<ReportDetailMobileDTO> retVal = null;
		Cursor c = null;
		SQLiteDatabase db = null;
		synchronized (dbLock) {
			try {
				// This method uses the WithoutLock acquisition variant, while the other query
				// methods call getAvailableReadebledb; the semaphore release below is paired with
				// either one.
				db = ReportDetailMobileDTOStorage.getAvailableReadebledbWithoutLock(dbHelper);
				if (db != null) {
					StringBuilder whereClause = new StringBuilder();
					whereClause.append(KEY_REPORTHEADERGUID).append("= ?");
					String[] bindArgs = new String[] { reportHeaderGuid };

					c = db.query(TABLE_NAME, null, whereClause.toString(), bindArgs, null, null, null);

					if (c != null && c.moveToFirst()) {
						retVal = new ArrayList<ReportDetailMobileDTO>();
						do {
							ReportDetailMobileDTO dto = ReportDetailMobileDTOStorage.getReportDetailMobileDTO(c);
							retVal.add(dto);
						} while (c.moveToNext());
					}
				} else
					Log.v("ReportDetailMobileDTOStorage", "getDetails(): db is NULL!!!");
			} catch (Exception e) {
				// Exceptions are printed and swallowed, so a failure after some rows were read
				// returns the partly filled list.
				e.printStackTrace();
			}
			// Cleanup runs outside the try so the cursor is closed and the semaphore released even
			// after an exception.
			if (c != null)
				c.close();
			// Release happens only when acquisition returned a database; a null database means
			// there is nothing to release.
			if (db != null) {
				try {
					ReportDetailMobileDTOStorage.releaseSemaphore(dbHelper);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return retVal;
	}

	/**
	 * Uses the query only to check that a row exists for reportHdrId and questionId. The returned
	 * DTO is built from the passed-in values, not from the stored row. Returns null when no row
	 * matches.
	 */
	public static ReportDetailMobileDTO findDetailById(SQLiteOpenHelper dbHelper, String reportHdrGuid, int reportHdrId,
			int questionId, int detailId, int detQid, QuestionType qType, String detailAnswerText,
			String detailNoteText, String reportHeaderGuid) {
		ReportDetailMobileDTO retVal = null;
		Cursor c = null;
		SQLiteDatabase db = null;

		synchronized (dbLock) {
			try {
				db = ReportDetailMobileDTOStorage.getAvailableReadebledb(dbHelper);
				if (db != null) {
					StringBuilder whereClause = new StringBuilder();
					whereClause.append(KEY_REPORTHEADERID).append("= ?").append(" AND ").append(KEY_QUESTIONID)
							.append("= ?");
					String[] bindArgs = new String[] { Integer.toString(reportHdrId), Integer.toString(questionId) };

					c = db.query(TABLE_NAME, null, whereClause.toString(), bindArgs, null, null, null);

					if (c != null && c.moveToFirst()) {
						// The DTO's QuestionId comes from detQid, and its answer is converted
						// according to qType, so it can differ from the row that matched.
						retVal = ReportDetailMobileDTOStorage.getReportDetailMobileDTO(dbHelper, reportHdrGuid,
								reportHdrId, detailId, detQid, qType, detailAnswerText, detailNoteText);
					}
				} else
					Log.v("ReportDetailMobileDTOStorage", "findDetailById(): db is NULL!!!");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (c != null)
				c.close();
			if (db != null) {
				try {
					ReportDetailMobileDTOStorage.releaseSemaphore(dbHelper);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return retVal;
	}

	/**
	 * Finds the single detail for one question within a report identified by its guid; if several
	 * rows match, only the first one the cursor returns is mapped.
	 */
	public static ReportDetailMobileDTO findDetailByGuid(SQLiteOpenHelper dbHelper, String reportHdrGuid,
			int reportHdrId, int questionId) {
		ReportDetailMobileDTO retVal = null;
		Cursor c = null;
		SQLiteDatabase db = null;
		synchronized (dbLock) {
			try {
				db = ReportDetailMobileDTOStorage.getAvailableReadebledb(dbHelper);
				if (db != null) {
					StringBuilder whereClause = new StringBuilder();
					whereClause.append(KEY_REPORTHEADERGUID).append("= ?").append(" AND ").append(KEY_QUESTIONID)
							.append("= ?");
					String[] bindArgs = new String[] { reportHdrGuid, Integer.toString(questionId) };

					c = db.query(TABLE_NAME, null, whereClause.toString(), bindArgs, null, null, null);

					if (c != null && c.moveToFirst()) {
						retVal = ReportDetailMobileDTOStorage.getReportDetailMobileDTO(c);
					}
				} else
					Log.v("ReportDetailMobileDTOStorage", "findDetailByGuid(): db is NULL!!!");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (c != null)
				c.close();
			if (db != null) {
				try {
					ReportDetailMobileDTOStorage.releaseSemaphore(dbHelper);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return retVal;
	}

	/**
	 * Returns true only when at least one row was deleted. It returns false when there were no
	 * rows, there was no database or the delete threw.
	 */
	public static boolean deleteDetailsByGuid(SQLiteOpenHelper dbHelper, String reportHdrGuid) {
		boolean retVal = false;
		SQLiteDatabase db = null;
		synchronized (dbLock) {
			try {
				db = ReportDetailMobileDTOStorage.getAvailableReadebledb(dbHelper);
				if (db != null) {
					int count = db.delete(TABLE_NAME, KEY_REPORTHEADERGUID + "= ?", new String[] { reportHdrGuid });
					if (count > 0)
						retVal = true;
					else
						retVal = false;
				} else
					Log.v("ReportDetailMobileDTOStorage", "deleteDetailsByGuid(): db is NULL!!!");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (db != null) {
				try {
					ReportDetailMobileDTOStorage.releaseSemaphore(dbHelper);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return retVal;
	}

	/**
	 * Builds a DTO without touching the table. For choice and dropdownlist questions, AnswerText
	 * becomes the result of AnswerMobileDTOStorage.getAnswerId for the question id and answer
	 * text. For mult questions it becomes the result of getMultAnswerIds. Any other type keeps the
	 * text unchanged.
	 */
	public static ReportDetailMobileDTO getReportDetailMobileDTO(SQLiteOpenHelper dbHelper, String reportHdrGuid,
			int reportHdrId, int detailId, int detQid, QuestionType qType, String detailAnswerText,
			String detailNoteText) {
		ReportDetailMobileDTO dto = new ReportDetailMobileDTO();
		dto.Id = detailId;
		dto.QuestionId = detQid;
		if (qType == QuestionType.choice || qType == QuestionType.dropdownlist) {
			dto.AnswerText = AnswerMobileDTOStorage.getAnswerId(dbHelper, dto.QuestionId, detailAnswerText);
		} else if (qType == QuestionType.mult) {
			dto.AnswerText = AnswerMobileDTOStorage.getMultAnswerIds(dbHelper, dto.QuestionId, detailAnswerText);
		} else {
			dto.AnswerText = detailAnswerText;
		}
		dto.Note = detailNoteText;
		dto.ReportHeaderGuid = reportHdrGuid;
		dto.ReportHeaderId = reportHdrId;
		return dto;
	}

	/**
	 * Returns "answer;questionId" strings for each row of the report whose answer contains
	 * imagePattern. The list is empty rather than null when nothing matches or the query fails.
	 */
	public static List<String> getImagesForReport(SQLiteOpenHelper dbHelper, String reportHdrGuid, String imagePattern) {
		List<String> retVal = new ArrayList<String>();
		SQLiteDatabase db = null;
		Cursor c = null;
		synchronized (dbLock) {
			try {
				db = ReportDetailMobileDTOStorage.getAvailableReadebledb(dbHelper);
				if (db != null) {
					StringBuilder whereClause = new StringBuilder();
					whereClause.append(KEY_REPORTHEADERGUID).append("= ?");
					String[] bindArgs = new String[] { reportHdrGuid };

					c = db.query(TABLE_NAME, null, whereClause.toString(), bindArgs, null, null, null);

					if (c != null && c.moveToFirst()) {
						do {
							// Position 2 is AnswerText and position 1 is QuestionId, following the
							// order of createCmd.
							String answer = c.getString(2);
							// The answer is lowercased with the English locale before matching, so
							// imagePattern only matches if it is lowercase. For example, the
							// answer "IMG_1.JPG" for question 7 with pattern ".jpg" adds
							// "IMG_1.JPG;7", keeping the original case.
							if (answer.toLowerCase(Locale.ENGLISH).contains(imagePattern))
								retVal.add(answer + ";" + c.getInt(1));
						} while (c.moveToNext());
					}
				} else
					Log.v("ReportDetailMobileDTOStorage", "deleteDetailsByGuid(): db is NULL!!!");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (c != null)
				c.close();
			if (db != null) {
				try {
					ReportDetailMobileDTOStorage.releaseSemaphore(dbHelper);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return retVal;
	}

	/**
	 * Maps the cursor's current row by position and assumes all columns were selected in table
	 * order; callers must have moved the cursor onto a row first.
	 */
	public static ReportDetailMobileDTO getReportDetailMobileDTO(Cursor c) {
		ReportDetailMobileDTO dto = new ReportDetailMobileDTO();
		dto.Id = c.getInt(0);
		dto.QuestionId = c.getInt(1);
		dto.AnswerText = c.getString(2);
		dto.Note = c.getString(3);
		dto.ReportHeaderGuid = c.getString(4);
		dto.ReportHeaderId = c.getInt(5);
		return dto;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public String getKey() {
		return KEY_REPORTDETAILID;
	}

	@Override
	public String getWhereClause(BaseDTO obj) {
		// The cast throws ClassCastException if the base class passes any other BaseDTO subtype.
		ReportDetailMobileDTO dto = (ReportDetailMobileDTO) obj;
		// A detail is identified by its ReportHeaderGuid and QuestionId
		return KEY_REPORTHEADERGUID + "= ? AND " + KEY_QUESTIONID + "= ?";
	}

	@Override
	public String[] getWhereArgs(BaseDTO obj) {
		ReportDetailMobileDTO dto = (ReportDetailMobileDTO) obj;
		// The argument order must follow the placeholders in getWhereClause: the guid first, then
		// the question id.
		return new String[] { String.valueOf(dto.ReportHeaderGuid), String.valueOf(dto.QuestionId) };
	}

	@Override
	public String[] getColumns() {
		// The same order as the table definition, so rows read with these columns map correctly
		// through the position-based cursor mapper.
		return new String[] { KEY_REPORTDETAILID, KEY_QUESTIONID, KEY_ANSWERTEXT, KEY_NOTE, KEY_REPORTHEADERGUID,
				KEY_REPORTHEADERID };
	}

	@Override
	public ContentValues getContent(BaseDTO obj) {
		// Id is not put, so an insert lets the autoincrement primary key assign it.
		ReportDetailMobileDTO dto = (ReportDetailMobileDTO) obj;
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_QUESTIONID, dto.QuestionId);
		initialValues.put(KEY_ANSWERTEXT, dto.AnswerText);
		initialValues.put(KEY_NOTE, dto.Note);
		// Calling toString() on a null ReportHeaderGuid throws NullPointerException before any
		// write.
		initialValues.put(KEY_REPORTHEADERGUID, dto.ReportHeaderGuid.toString());
		initialValues.put(KEY_REPORTHEADERID, dto.ReportHeaderId);
		return initialValues;
	}

}
