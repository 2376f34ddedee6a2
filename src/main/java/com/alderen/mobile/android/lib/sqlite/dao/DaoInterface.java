/*
 * Declares data access operations keyed by entity class: row counts, raw queries, the last
 * autoincrement id and selections returned as lists. Selection strings must use real column names,
 * and implementations are expected to resolve each class to its table through BeanTableMapping.
 */
package com.alderen.mobile.android.lib.sqlite.dao;

import android.database.Cursor;

import java.util.List;

public interface DaoInterface {
    
    long count(Class t);
    
    long getRowCount(Class t, String where);

    String getDatabaseName();
    
    Cursor rawQuery(Class t, String sql, String[] nullVale);
    
    int getAutoIncreaselastInsertId(Class tableName);
    //必须写正确的字段名称,key为bean名称
    List select(Class t, String selection, String[] selectionArgs);
    
    List select(Class t,boolean distinct, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy, String limit);
    //key为bean名称
    List selectAll(Class t);
    
    Object selectById(Class t,String id);
}
