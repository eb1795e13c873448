/*
 * Maps rows of the category table to CategoryMobileDTO objects and back. Table setup and clearing
 * go through the base class helpers. Each of the three lookups holds dbLock while it gets a
 * readable database, runs a query with a bound argument, turns rows into DTOs with
 * getCategoryMobileDTO, then closes the cursor and releases the semaphore. Each DTO's question
 * list is filled by a further call into QuestionMobileDTOStorage, so reading a category also reads
 * its questions. Writes go through the base class using getContent, getWhereClause and the other
 * overrides.
 */
package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellevan.rdmscollect.objects.BaseDTO;
import com.vellevan.rdmscollect.objects.CategoryMobileDTO;

import java.util.ArrayList;
import java.util.List;

public class CategoryMobileDTOStorage extends BaseDTOStorage
{
	private static final String KEY_CATEGORYID = "Id";
	private static final String KEY_NAME = "Name";
	private static final String KEY_ASSESSMENTID = "AssessmentId";
	private static final String KEY_SAVEREPEAT = "SaveRepeat";
	private static final String KEY_VALIDATECAT = "ValidateCategory";
	private static final String KEY_SORTORDER = "SortOrder";
	private static final String KEY_QUESTIONS = "Questions";

	// Database table
	private static final String TABLE_NAME = "Category";
	/**
	 * Column order here fixes the cursor indexes 0 to 5 that getCategoryMobileDTO reads, because
	 * the queries ask for all columns; reordering or inserting columns shifts those indexes.
	 */
	public static String createCmd = "create table " + TABLE_NAME + " (" +
		KEY_CATEGORYID + " integer primary key autoincrement, " +
		KEY_NAME + " text not null, " +
		KEY_ASSESSMENTID + " integer, " +
		KEY_SAVEREPEAT + " boolean, " +
		KEY_VALIDATECAT + " boolean, " +
		KEY_SORTORDER + " integer, " +
		KEY_QUESTIONS + " String);";

	public CategoryMobileDTOStorage()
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

	/**
	 * Returns one assessment's categories in ascending SortOrder, leaving out any with a SortOrder
	 * of zero or less. The list is empty when no database is available or no rows match; after an
	 * exception it holds only the rows read before it.
	 */
	public static List<CategoryMobileDTO> getCategories(SQLiteOpenHelper dbHelper, int assessmentId)
	{
		List<CategoryMobileDTO> retVal = new ArrayList<CategoryMobileDTO>();
		Cursor c = null;
		SQLiteDatabase db = null;	// On/Off semaphore
		synchronized(dbLock)
		{
			try
			{
				db = getAvailableReadebledb(dbHelper);
				if (db != null)
				{
					StringBuilder whereClause = new StringBuilder();
					whereClause.append(KEY_ASSESSMENTID);
					whereClause.append("= ?");
					String[] bindArgs = new String[] {Integer.toString(assessmentId)};

					c = db.query(TABLE_NAME, null, whereClause.toString(), bindArgs, null, null, KEY_SORTORDER);
					if ((c != null) && (c.moveToFirst()))
					{
						do 
						{
							CategoryMobileDTO category = getCategoryMobileDTO(dbHelper, c);
							// Example: rows with SortOrder 0, 2 and 1 arrive ordered 0, 1, 2, and
							// the list keeps only the last two.
							if (category.SortOrder > 0)
								retVal.add(category);
						}	while (c.moveToNext());
					}
				}
				else
				{
					Log.v("CategoryMobileDTOStorage", "getCategories(): db is NULL!!!");
				}
			} 
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// Cleanup runs after the catch, so it also happens on failure; the cursor is closed
			// before the semaphore is released, and the release runs only when a database was
			// obtained.
			if (c != null)
				c.close();
			if (db != null)
			{
				try
				{
					releaseSemaphore(dbHelper);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			return retVal;
		}
	}
	
	/**
	 * Id is the primary key, so at most one row matches; returns null when none does, when no
	 * database is available or when the query throws.
	 */
	public static CategoryMobileDTO getCategoryMobileDTOById(SQLiteOpenHelper dbHelper, int catId)
	{
		CategoryMobileDTO retVal = null;
		Cursor catCur = null;
		SQLiteDatabase db = null;	// On/Off semaphore
		synchronized(dbLock)
		{
			try
			{
				db = getAvailableReadebledb(dbHelper);
				if (db != null)
				{
					StringBuilder whereClause = new StringBuilder();

					whereClause.append(KEY_CATEGORYID);
					whereClause.append("= ?");

					String[] bindArgs = new String[] {Integer.toString(catId)};
					catCur = db.query(TABLE_NAME, null, whereClause.toString(), bindArgs, null, null, KEY_SORTORDER);

					if ((catCur != null) && (catCur.moveToFirst()))
					{
						retVal = getCategoryMobileDTO(dbHelper, catCur);
					}
				}
				else
				{
					Log.v("CategoryMobileDTO", "getCategoryMobileDTOById(): db is NULL!!!");
				}
			} 
			catch(Exception e)
			{
				e.printStackTrace();
			}
			if (catCur != null)
				catCur.close();
			if (db != null)
			{
				try
				{
					releaseSemaphore(dbHelper);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			return retVal;
		}
	}
	
	/**
	 * Name has no unique constraint, so among duplicates the row with the lowest SortOrder is
	 * returned; returns null when nothing matches.
	 */
	public static CategoryMobileDTO getCategoryMobileDTOByName(SQLiteOpenHelper dbHelper, String catName)
	{
		CategoryMobileDTO retVal = null;
		Cursor catCur = null;
		SQLiteDatabase db = null;	// On/Off semaphore
		synchronized(dbLock)
		{
			try
			{
				db = getAvailableReadebledb(dbHelper);
				if (db != null)
				{
					StringBuilder whereClause = new StringBuilder();

					whereClause.append(KEY_NAME);
					whereClause.append("= ?");

					String[] bindArgs = new String[] {catName};
					catCur = db.query(TABLE_NAME, null, whereClause.toString(), bindArgs, null, null, KEY_SORTORDER);

					if ((catCur != null) && (catCur.moveToFirst()))
					{
						retVal = getCategoryMobileDTO(dbHelper, catCur);
					}
				}
				else
				{
					Log.v("CategoryMobileDTO", "getCategoryMobileDTOByName(): db is NULL!!!");
				}
			} 
			catch(Exception e)
			{
				e.printStackTrace();
			}
			if (catCur != null)
				catCur.close();
			if (db != null)
			{
				try
				{
					releaseSemaphore(dbHelper);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			return retVal;
		}
	}
	
	/**
	 * Reads columns by position, not by name; the Questions column at index 6 is not read, and the
	 * questions are loaded from QuestionMobileDTOStorage by the category Id. An exception leaves
	 * the DTO partly filled, and it is still returned.
	 */
	public static CategoryMobileDTO getCategoryMobileDTO(SQLiteOpenHelper dbHelper, Cursor c)
	{
		CategoryMobileDTO dto = new CategoryMobileDTO();
		try
		{
	        dto.Id = c.getInt(0);
	        dto.Name = c.getString(1);
	        dto.AssessmentId = c.getInt(2);
	        // Has its own try, so a failure reading SaveRepeat leaves SaveAndRepeat at its default
	        // while the remaining fields are still read.
	        try
	        {
	        	int sr = c.getInt(3);
	        	dto.SaveAndRepeat =  sr > 0 ? true : false;
	        }
	        catch (Exception ex)
	        {
	        	ex.printStackTrace();
	        }
	        dto.ValidateCategory = (c.getInt(4) > 0 ? true : false);
	        dto.SortOrder = c.getInt(5);
	        dto.Questions = QuestionMobileDTOStorage.getQuestions(dbHelper, dto.Id, false);
		} 
		catch (Exception e)
		{
		}
		return dto;
	}
	
	/*
	 * required group methods
	 */

	@Override
	public String[] getColumns()
	{
		return new String[] {	
				KEY_CATEGORYID,
				KEY_NAME,
				KEY_ASSESSMENTID,
				KEY_SAVEREPEAT,
				KEY_VALIDATECAT,
				KEY_SORTORDER,
				KEY_QUESTIONS };
	}

	@Override
	public ContentValues getContent(BaseDTO obj)
	{
		CategoryMobileDTO dto = (CategoryMobileDTO) obj;
		ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CATEGORYID, dto.Id);
        initialValues.put(KEY_NAME, dto.Name);
        initialValues.put(KEY_ASSESSMENTID, dto.AssessmentId);
        // SQLite stores booleans as 1 or 0, which the > 0 tests in getCategoryMobileDTO read back
        // as true or false.
        initialValues.put(KEY_SAVEREPEAT, dto.SaveAndRepeat);
        initialValues.put(KEY_VALIDATECAT, dto.ValidateCategory);
        initialValues.put(KEY_SORTORDER, dto.SortOrder);
        // Questions is stored as its toString() text, which the reads above never parse back; a
        // null Questions makes this call throw.
        initialValues.put(KEY_QUESTIONS, dto.Questions.toString());
		return initialValues;
	}

	@Override
	public String getKey()
	{
		return KEY_CATEGORYID;
	}

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}

	@Override
	public String[] getWhereArgs(BaseDTO obj)
	{
		// Null because getWhereClause writes the id into the clause itself.
		return null;
	}

	@Override
	public String getWhereClause(BaseDTO obj)
	{
		CategoryMobileDTO dto = (CategoryMobileDTO) obj;
		// Example: Id 42 gives the clause Id='42'.
		return KEY_CATEGORYID + "='" + dto.Id + "'";
	}
}
