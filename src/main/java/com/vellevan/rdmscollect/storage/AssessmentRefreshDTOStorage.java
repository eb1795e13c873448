/*
 * Implements each abstract hook of the storage base by returning null, or an empty string for the
 * table name, so an instance carries no table, columns, key or row content of its own.
 */
package com.vellevan.rdmscollect.storage;

import android.content.ContentValues;

import com.vellevan.rdmscollect.objects.BaseDTO;

public class AssessmentRefreshDTOStorage extends BaseDTOStorage{

    @Override
    public String[] getColumns() {
        return null;
    }

    @Override
    public ContentValues getContent(BaseDTO dto) {
        return null;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public String getTableName() {
        return "";
    }

    @Override
    public String getWhereClause(BaseDTO dto) {
        return null;
    }

    @Override
    public String[] getWhereArgs(BaseDTO obj) {
        return null;
    }
}
