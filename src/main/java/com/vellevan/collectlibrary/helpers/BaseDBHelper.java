package com.vellevan.collectlibrary.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Common base of the user and program databases: an SQLiteOpenHelper with the default cursor
 * factory. Subclasses create and upgrade their own tables.
 */
public abstract class BaseDBHelper extends SQLiteOpenHelper {

	public BaseDBHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}
}
