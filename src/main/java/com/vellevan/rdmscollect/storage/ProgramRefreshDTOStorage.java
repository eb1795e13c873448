/*
 * Fills every storage hook with only empty-string or null returns, so it declares no table name,
 * key, columns, row content or match arguments of its own.
 */
package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;

import com.vellevan.rdmscollect.objects.BaseDTO;

public class ProgramRefreshDTOStorage extends BaseDTOStorage{

	@Override
	public String getTableName() 
	{
		return "";
	}

	@Override
	public String getKey() 
	{
		return null;
	}

	@Override
	public ContentValues getContent(BaseDTO obj) 
	{
		return null;
	}

	@Override
	public String[] getColumns()
	{
		return null;
	}

	@Override
	public String getWhereClause(BaseDTO obj) 
	{
		return "";
	}

	@Override
	public String[] getWhereArgs(BaseDTO obj)
	{
		return null;
	}
}
