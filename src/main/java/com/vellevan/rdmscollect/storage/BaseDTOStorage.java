/*
 * Gives DTO storage classes a shared SQLite access pattern: subclasses supply table name, columns,
 * key, row content and where clause, and the instance operations here combine them into insert,
 * update, delete, count and exists calls. Each db operation except dbCreate holds the dbLock
 * monitor, takes the single availableDbObject permit by opening the database through
 * getAvailabledb, closes any cursor after the work, then calls releaseSemaphore, which returns the
 * permit and closes the helper. Callers release only for a non-null database. Errors are printed
 * and turned into a failure result instead of being thrown.
 */
package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellevan.rdmscollect.objects.BaseDTO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Semaphore;

/**
 * Base class for the SQLite storage of DTOs: shared locking, date formats and
 * the generic insert, update, delete, count and exists operations.
 */
public abstract class BaseDTOStorage {

    /**
     * Pattern for dates stored as text by subclasses; the Z zone offset lets a stored value parse
     * back to the same instant. dateFormats wraps the same pattern for DateUtils.parseDate, so
     * writing and reading stay in step.
     */
    protected static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    protected static String[] dateFormats = new String[]{dateFormat.toPattern()};
    /**
     * Used only by read and write; the pattern has no zone field, so values are read and written
     * in the default time zone.
     */
    private SimpleDateFormat format;
    /**
     * Keeps the db operations to one thread at a time around the permit; as a Java monitor it is
     * reentrant, so a nested operation on the same thread passes it.
     */
    public static Object dbLock = new Object();
    /**
     * One permit with fair ordering: its holder owns the open database until releaseSemaphore. It
     * is not reentrant, so a thread holding it must release it before a nested operation asks
     * again, or that thread blocks forever.
     */
    public static final Semaphore availableDbObject = new Semaphore(1, true);

    BaseDTOStorage() {
        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    }

    public abstract ContentValues getContent(BaseDTO obj);

    public abstract String[] getColumns();

    public abstract String getKey();

    public abstract String getWhereClause(BaseDTO obj);

    public abstract String getTableName();

    public abstract String[] getWhereArgs(BaseDTO obj);

    /**
     * A non-null result leaves the permit taken until releaseSemaphore.
     */
    public static SQLiteDatabase getAvailableReadebledb(SQLiteOpenHelper dbHelper) throws InterruptedException {
        return getAvailabledb(dbHelper, false);
    }

    /**
     * Opens the database without taking the permit, so releaseSemaphore must not follow it: that
     * would add a second permit and let two holders in at once.
     */
    public static SQLiteDatabase getAvailableReadebledbWithoutLock(SQLiteOpenHelper dbHelper) throws InterruptedException {
        return dbHelper.getReadableDatabase();
    }

    /**
     * As getAvailableReadebledb, opened for writing. A program helper already cleaned up gives a
     * null database.
     */
    public static SQLiteDatabase getAvailableWriteabledb(SQLiteOpenHelper dbHelper) throws InterruptedException {
        return getAvailabledb(dbHelper, true);
    }

    /**
     * Takes the permit and opens the database. When opening throws or gives null, the permit goes
     * back at once, since the callers release it only for a non-null database.
     */
    private static SQLiteDatabase getAvailabledb(SQLiteOpenHelper dbHelper, boolean writable) throws InterruptedException {
        availableDbObject.acquire();
        SQLiteDatabase db;
        try {
            db = writable ? dbHelper.getWritableDatabase() : dbHelper.getReadableDatabase();
        } catch (RuntimeException e) {
            availableDbObject.release();
            throw e;
        }
        if (db == null) {
            availableDbObject.release();
        }
        return db;
    }

    /**
     * Returns the permit, then closes the helper, so each operation reopens the database; any
     * cursor must be closed before this call.
     */
    public static void releaseSemaphore(SQLiteOpenHelper dbHelper) throws InterruptedException {
        availableDbObject.release();
        dbHelper.close();
    }

    protected static void dbCreate(SQLiteDatabase db, String cmd) {
        db.execSQL(cmd);
    }

    /**
     * True only if delete reports at least one removed row, so an empty table or any error gives
     * false.
     */
    protected static boolean dbDeleteAll(SQLiteOpenHelper dbHelper, String tableName) {
        int iRet = -1;
        SQLiteDatabase db = null;
        synchronized (dbLock) {
            try {
                db = getAvailableWriteabledb(dbHelper);
                if (db != null) {
                    iRet = db.delete(tableName, null, null);
                } else {
                    Log.v("BaseDTOStorage", "dbDeleteAll(): db is NULL!!!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (db != null) {
                try {
                    releaseSemaphore(dbHelper);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return iRet > 0;
    }

    /**
     * Inserts getContent(dto) into getTableName() inside a transaction and returns the new row id,
     * or -1 when the database is unavailable or closed or the insert fails.
     */
    public long dbInsert(SQLiteOpenHelper dbHelper, BaseDTO dto) {
        SQLiteDatabase db = null;
        long res = -1;
        synchronized (dbLock) {
            try {
                db = getAvailableWriteabledb(dbHelper);
                if (db != null && db.isOpen()) {
                    db.beginTransaction();
                    res = db.insert(getTableName(), null, getContent(dto));
                    db.setTransactionSuccessful();
                    db.endTransaction();
                } else {
                    Log.v("BaseDTOStorage", "dbInsert(): db is NULL!!!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (db != null) {
                try {
                    releaseSemaphore(dbHelper);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * Applies getContent to the rows matched by getWhereClause and getWhereArgs; true only if at
     * least one row changed, so a missing row gives false and nothing is inserted.
     */
    public boolean dbUpdate(SQLiteOpenHelper dbHelper, BaseDTO dto) {
        SQLiteDatabase db = null;
        int iRet = -1;
        synchronized (dbLock) {
            try {
                db = getAvailableWriteabledb(dbHelper);
                if (db != null) {
                    iRet = db.update(getTableName(), getContent(dto), getWhereClause(dto), getWhereArgs(dto));
                } else {
                    Log.v("BaseDTOStorage", "dbUpdate(): db is NULL!!!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (db != null) {
                try {
                    releaseSemaphore(dbHelper);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return iRet > 0;
    }

    /**
     * Deletes the rows matched by this DTO's where clause; true only if at least one row was
     * removed.
     */
    public boolean dbDeleteMe(SQLiteOpenHelper dbHelper, BaseDTO dto) {
        SQLiteDatabase db = null;
        int iRet = -1;
        synchronized (dbLock) {
            try {
                db = getAvailableWriteabledb(dbHelper);
                if (db != null) {
                    iRet = db.delete(getTableName(), getWhereClause(dto), getWhereArgs(dto));
                } else {
                    Log.v("BaseDTOStorage", "dbDeleteMe(): db is NULL!!!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (db != null) {
                try {
                    releaseSemaphore(dbHelper);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return iRet > 0;
    }


    /**
     * Counts rows by querying getColumns over the whole table and reading the cursor size. An
     * empty table fails moveToFirst, so the result stays -1, as on error, and is never 0.
     */
    public int dbCount(SQLiteOpenHelper dbHelper) {
        Cursor c = null;
        SQLiteDatabase db = null;
        int iRet = -1;
        synchronized (dbLock) {
            try {
                db = getAvailableWriteabledb(dbHelper);
                if (db != null) {
                    c = db.query(getTableName(), getColumns(), null, null, null, null, null);
                    if (c != null && c.moveToFirst()) {
                        iRet = c.getCount();
                    }
                } else {
                    Log.v("BaseDTOStorage", "dbCount(): db is NULL!!!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (c != null) {
                c.close();
            }
            if (db != null) {
                try {
                    releaseSemaphore(dbHelper);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return iRet;
    }

    /**
     * Builds raw SQL from getWhereClause, bound with getWhereArgs. Returns false on any error.
     */
    public boolean dbExists(SQLiteOpenHelper dbHelper, BaseDTO dto) {
        Cursor c = null;
        SQLiteDatabase db = null;
        boolean exists = false;
        int numRows = 0;
        synchronized (dbLock) {
            try {
                db = getAvailableReadebledb(dbHelper);
                if (db != null && db.isOpen()) {
                    // For assessments this runs, e.g., select Id from Assessments where Id='5',
                    // with no bound arguments.
                    c = db.rawQuery("select " + getKey() + " from " + getTableName() + " where " + getWhereClause(dto), getWhereArgs(dto));
                    if (c != null && c.moveToFirst()) {
                        numRows = c.getCount();
                        if (numRows > 0) {
                            exists = true;
                        } else {
                            exists = false;
                        }
                    }
                } else {
                    Log.v("BaseDTOStorage", "dbExists(): db is NULL!!!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (c != null) {
                c.close();
            }
            if (db != null) {
                try {
                    releaseSemaphore(dbHelper);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return exists;
    }

    /**
     * Parses text shaped yyyy-MM-dd'T'HH:mm:ss; text that does not match throws ParseException to
     * the caller.
     */
    public Date read(String value) throws ParseException {
        try {
            return format.parse(value);
        } finally {
        }
    }

    /**
     * Uses the same pattern as read, so read(write(d)) gives d back cut to whole seconds.
     */
    public String write(Date value) {
        try {
            return format.format(value);
        } finally {
        }
    }

}
