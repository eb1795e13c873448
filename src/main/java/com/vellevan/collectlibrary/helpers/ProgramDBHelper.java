/*
 * Wraps one SQLiteDatabase, opened in the constructor, and hands that same object to every caller
 * of getReadableDatabase and getWritableDatabase. Only cleanup closes it. onCreate builds the
 * tables through the storage classes, and clearDatabase drops them by name. onUpgrade runs
 * step-by-step version upgrades inside one transaction. The backup, restore and delete methods
 * pass the database's full file path to FileUtils.
 */
package com.vellevan.collectlibrary.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.vellevan.rdmscollect.storage.AnswerMobileDTOStorage;
import com.vellevan.rdmscollect.storage.AssessmentCopyOpMobileDTOStorage;
import com.vellevan.rdmscollect.storage.AssessmentMobileDTOStorage;
import com.vellevan.rdmscollect.storage.CategoryMobileDTOStorage;
import com.vellevan.rdmscollect.storage.CheckOutDTOStorage;
import com.vellevan.rdmscollect.storage.CustomMobileDTOStorage;
import com.vellevan.rdmscollect.storage.DeviceMobileDTOStorage;
import com.vellevan.rdmscollect.storage.LocationMobileDTOStorage;
import com.vellevan.rdmscollect.storage.LookupMobileDTOStorage;
import com.vellevan.rdmscollect.storage.LookupStatusMobileDTOStorage;
import com.vellevan.rdmscollect.storage.MapServiceMobileDTOStorage;
import com.vellevan.rdmscollect.storage.OpAreaMobileDTOStorage;
import com.vellevan.rdmscollect.storage.QuestionBranchMobileDTOStorage;
import com.vellevan.rdmscollect.storage.QuestionMobileDTOStorage;
import com.vellevan.rdmscollect.storage.QuestionNameDTOStorage;
import com.vellevan.rdmscollect.storage.SectorMobileDTOStorage;
import com.vellevan.rdmscollect.storage.SlotBindingMobileDTOStorage;

import java.io.IOException;

public class ProgramDBHelper extends BaseDBHelper {
	
	/**
	 * Becomes null after cleanup, so both getters return null from then on.
	 */
	private SQLiteDatabase db; // the single database object shared by all callers
	String dbName;	// placed here, for use in the backup/restore db methods
	
	public ProgramDBHelper(Context context, String databaseName, int databaseVersion) {
		super(context.getApplicationContext(), databaseName, databaseVersion);
		// Full file path of the database, not just its name.
		dbName = context.getDatabasePath(databaseName).toString();
		db = super.getWritableDatabase();
	}	
	
	@Override
	public SQLiteDatabase getReadableDatabase() {
		return db;
	}
	
	@Override
	public SQLiteDatabase getWritableDatabase() {
		return db;
	}
	
	/**
	 * Overridden so that a caller closing the helper does not close the shared connection that
	 * others still use.
	 */
	@Override
	public void close()
	{
		// do nothing.  The db is only closed through cleanup(), to prevent 
		//	function calls that need to use the db replacing it with a null object.
	}
	
	public void cleanup() {
		// this is for the clean-up code in the app, to manually close the current object
		if (db != null) {
			db.close();
			db = null;
		}
	}
	
	/**
	 * Creates seventeen tables, one per storage class.
	 */
	@Override
    public void onCreate(SQLiteDatabase db) {
		AnswerMobileDTOStorage.createDBTable(db);
		AssessmentMobileDTOStorage.createDBTable(db);
		CategoryMobileDTOStorage.createDBTable(db);
		CheckOutDTOStorage.createDBTable(db);
		CustomMobileDTOStorage.createDBTable(db);
		DeviceMobileDTOStorage.createDBTable(db);
		LocationMobileDTOStorage.createDBTable(db);
		LookupMobileDTOStorage.createDBTable(db);
		LookupStatusMobileDTOStorage.createDBTable(db);
		MapServiceMobileDTOStorage.createDBTable(db);
		OpAreaMobileDTOStorage.createDBTable(db);
		QuestionBranchMobileDTOStorage.createDBTable(db);
		QuestionMobileDTOStorage.createDBTable(db);
		SectorMobileDTOStorage.createDBTable(db);
		QuestionNameDTOStorage.createDBTable(db);
		SlotBindingMobileDTOStorage.createDBTable(db);
		AssessmentCopyOpMobileDTOStorage.createDBTable(db);
    }
	
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("PROG_UPGRADE", "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        
        // Applies each step from oldVersion up to newVersion. For 1 to 3, the loop calls
        // upgradeToVersion2 then upgradeToVersion3. Versions with no case are passed over.
        if (newVersion > oldVersion)
        {
        	// upgrade from number two, to three, to four, ... one step at a time
        	
            db.beginTransaction();
            boolean continueWithUpgrade = true;
            for (int versionIter = oldVersion; continueWithUpgrade && versionIter < newVersion; versionIter++)
            {
            	int nextVersionNumber = versionIter + 1;
            	switch (nextVersionNumber)
            	{
            	case 2: 
                	continueWithUpgrade = upgradeToVersion2(db);
                	break;
            	case 3: 
            		continueWithUpgrade = upgradeToVersion3(db);
            		break;
            	}
            }
            // If any step returns false, the loop stops and the transaction is not marked
            // successful, so endTransaction rolls back every step.
            if (continueWithUpgrade)
            	db.setTransactionSuccessful();
            	
            db.endTransaction();            
        }
        else
        {
            // Reached when newVersion is not greater than oldVersion; the data is dropped and the
            // tables rebuilt.
            clearDatabase(db);
            onCreate(db);
        }
    }
    
    
    /**
     * Drops and recreates all tables, so existing data is lost; it always reports success.
     */
    public boolean upgradeToVersion2(SQLiteDatabase db)
    {
    	boolean success = true;
        clearDatabase(db);
        onCreate(db);
        return success;
    }
    
    public boolean upgradeToVersion3(SQLiteDatabase db)
    {
    	boolean success = true;
        clearDatabase(db);
        onCreate(db);
    	return success;
    }
    
    /**
     * Must list the same tables that onCreate builds, or a rebuild will fail on a table that still
     * exists.
     */
    public void clearDatabase(SQLiteDatabase db)
    {
    	db.execSQL("DROP TABLE IF EXISTS Answers");
    	db.execSQL("DROP TABLE IF EXISTS Assessments");
    	db.execSQL("DROP TABLE IF EXISTS AssessmentCopyOp");
    	db.execSQL("DROP TABLE IF EXISTS Category");
    	db.execSQL("DROP TABLE IF EXISTS Checkout");
    	db.execSQL("DROP TABLE IF EXISTS Custom");
    	db.execSQL("DROP TABLE IF EXISTS Device");
    	db.execSQL("DROP TABLE IF EXISTS Location");
    	db.execSQL("DROP TABLE IF EXISTS Lookup");
    	db.execSQL("DROP TABLE IF EXISTS LookupStatus");
    	db.execSQL("DROP TABLE IF EXISTS MapService");
    	db.execSQL("DROP TABLE IF EXISTS Oparea");
    	db.execSQL("DROP TABLE IF EXISTS QuestionBranch");
    	db.execSQL("DROP TABLE IF EXISTS QuestionName");
    	db.execSQL("DROP TABLE IF EXISTS Questions");
    	db.execSQL("DROP TABLE IF EXISTS Sector");
    	db.execSQL("DROP TABLE IF EXISTS SlotBinding");
    }
    
    /**
     * Turns a false result from FileUtils into an IOException.
     */
    public void backupDataBase() throws IOException {
		boolean success = FileUtils.backupDatabase(dbName);
		if (!success) throw new IOException("Could not backup the database");
	}
    
    public void restoreDataBase() throws IOException {	
		boolean success = FileUtils.restoreDatabase(dbName);
		if (!success) throw new IOException("Could not restore the database");
	}
    
    /**
     * A failed delete is only logged and does not throw.
     */
    public void deleteBackupDatabase() throws IOException {	
		boolean success = FileUtils.deleteBackupDatabase(dbName);
		if (!success) {
			Log.d("MORGAN", "Could not delete the backup database");
		}
	}
}
