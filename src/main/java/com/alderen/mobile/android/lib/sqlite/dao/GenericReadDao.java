/*
 * Reads mapped entity beans from an Android SQLite database through one readable connection held
 * in a shared field and opened on demand. Each query looks up the entity's TableCache in
 * BeanTableMapping by class name, opens the connection, runs SQL, and turns cursor rows into beans
 * by reflection through ClassUtils. Rows are looked up in BeanCache under table name plus primary
 * key, so a row already loaded returns the cached object. Referenced entities are filled by nested
 * select calls that find the connection open and leave closing to the outermost call. beanToValues
 * and resolveTypeAndPut convert the other way, bean to ContentValues, and the read methods here do
 * not call them.
 */
package com.alderen.mobile.android.lib.sqlite.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alderen.mobile.android.lib.sqlite.core.BeanCache;
import com.alderen.mobile.android.lib.sqlite.core.BeanTableMapping;
import com.alderen.mobile.android.lib.sqlite.core.BeanTableMapping.TableCache;
import com.alderen.mobile.android.lib.sqlite.exception.AnormousException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 基础数据查询操作类.
 * <p/>
 * <p/>
 *
 * @see #open
 * @see #close
 * @see #getRowCount
 * @see #rawQuery
 * @see #getAutoIncreaselastInsertId
 */
public class GenericReadDao implements DaoInterface {
    private SQLiteOpenHelper sqliteOpenHelper;
    /**
     * The single connection every method uses; open() reuses it while it is open and close() shuts
     * it, so all calls on one instance share this state.
     */
    private SQLiteDatabase db;

    /**
     * Mapping registry fetched in the constructor; every table, column and attribute lookup by
     * class or bean name goes through it.
     */
    BeanTableMapping beanTableMapping;

    private boolean autoOpened = false;

    public GenericReadDao(SQLiteOpenHelper sqliteDatabaseHelper) {
        beanTableMapping = BeanTableMapping.getInstance();
        sqliteOpenHelper = sqliteDatabaseHelper;
    }

    @Override
    public String getDatabaseName() {
        // With no helper the name is reported as an empty string rather than throwing.
        if (null != sqliteOpenHelper)
            return sqliteOpenHelper.getDatabaseName();
        else
            return "";
    }


    /**
     * Returns true or throws; it never returns false, so callers rely on the exception to detect
     * failure.
     */
    public synchronized boolean open() throws AnormousException {
        try {
            // 如果db不存在或者db无法打开时进行重新获取连接.
            if (null == db || !db.isOpen()) {
                db = sqliteOpenHelper.getReadableDatabase();
            }
            return true;
        } catch (Exception ex) {
            throw new AnormousException("Database open operation failed", ex);
        }
    }

    /**
     * Closing a null or already closed connection does nothing, which lets error paths call
     * close() without checking first.
     */
    public synchronized void close() throws AnormousException {
        try {
            if (null != db && db.isOpen())
                db.close();
        } catch (Exception ex) {
            throw new AnormousException("Database close operation failed", ex);
        }
    }


    @Override
    public long count(Class entity_class) {
        long count = -1;
        try {
            open();
            try {
                // The finally block closes the connection even if the count throws; an
                // AnormousException from open or close is logged and turns the result into -1.
                count = DatabaseUtils.queryNumEntries(db, "'" + beanTableMapping.findTableNameByBeanName(entity_class.getName()) + "'");
            } finally {
                close();
            }
        } catch (AnormousException e) {
            e.printStackTrace();
            count = -1;
        }
        return count;
    }


    @Override
    public int getAutoIncreaselastInsertId(Class entity_class) {
        // Runs select max(primary column) on the entity's table, so the result is the highest
        // primary key currently stored, read as an int; any failure, including an unmapped class,
        // leaves it at -1.
        int reulst = -1;
        try {
            TableCache tableCache = beanTableMapping.getTableCaches().get(entity_class.getName());
            String sql = String.format("select max(%s) as dbID from %s",
                    BeanTableMapping.findColumnNameByAttributeName(tableCache.getBeanName(),
                            tableCache.getPrimaryAttributeName()), tableCache.getName());
            open();
            Cursor result = db.rawQuery(sql, null);
            if (null != result) {
                result.moveToFirst();
                reulst = result.getInt(0);
                result.close();
            }
            close();
        } catch (Exception ex) {
            try {
                // The connection is closed on the failure path too, and a failure to close is
                // ignored so the -1 is still returned.
                close();
            } catch (AnormousException e) {
            }
        }
        return reulst;
    }


    @Override
    public long getRowCount(Class entity_class, String whereClause) {
        // Starts at 0, so any failure yields 0 here, unlike count(), which yields -1.
        long reulst = 0;
        try {
            open();
            TableCache tableCache = beanTableMapping.getTableCaches().get(entity_class.getName());
            String sql;
            // A null or blank clause counts the whole table; otherwise the clause is pasted in as
            // raw SQL, e.g. "age > 3" gives "select count(*) from T where age > 3".
            if (null == whereClause || whereClause.trim().length() == 0) {
                sql = String.format("select count(*) from %s", tableCache.getName());
            } else {
                sql = String.format("select count(*) from %s where %s", tableCache.getName(), whereClause);
            }
            Cursor result = db.rawQuery(sql, null);
            if (null != result) {
                result.moveToFirst();
                reulst = result.getLong(0);
                result.close();
            }
            close();
        } catch (Exception ex) {
            try {
                close();
            } catch (Exception e) {
            }
        }
        return reulst;
    }


    /**
     * Runs caller SQL after rewriting it through the table cache's replace. On success the
     * connection stays open because the returned cursor still reads from it, and the caller must
     * close the cursor; on failure the error is logged, the connection closed and null returned.
     */
    @Override
    public Cursor rawQuery(Class entity_class, String sSQL, String[] params) {
        TableCache tableCache = beanTableMapping.getTableCaches().get(entity_class.getName());
        sSQL = tableCache.replace(sSQL);
        Cursor result = null;
        try {
            open();
            result = db.rawQuery(sSQL, params);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                close();
            } catch (Exception sqle) {
            }
        }
        return result;
    }

    /**
     * Builds ContentValues from a bean by walking the mapped columns, reading each attribute by
     * reflection and storing it by type; a read failure is logged and the column gets NULL.
     */
    protected ContentValues beanToValues(Object entity) {
        TableCache tableCache = beanTableMapping.getTableCaches().get(entity.getClass().getName());
        ContentValues insertValues = new ContentValues();
        Iterator itr = tableCache.getColumns().keySet().iterator();
        while (itr.hasNext()) {
            String column_name = (String) itr.next();
            // Columns whose name contains the bean name as a substring are left out of the values.
            if (column_name.indexOf(tableCache.getBeanName()) < 0) {
                String attribute_name = beanTableMapping.findAttributeNameByColumnName(tableCache.getName(), column_name);
                Object value = null;
                try {
                    value = ClassUtils.getPropertyValue(entity, attribute_name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                boolean found = resolveTypeAndPut(insertValues, column_name, value);
                // A value of a type resolveTypeAndPut does not handle is taken to be a referenced
                // entity, so its foreign-key value is fetched from the table cache and stored
                // instead.
                if (!found) {
                    // 非基本类型: 写入被引用对象的外键值
                    value = tableCache.getReferenceForeignKeyVulue(column_name, value);
                    resolveTypeAndPut(insertValues, column_name, value);
                }
            }

        }
        return insertValues;
    }

    /**
     * Returns true once the value is stored, or false for an unsupported type so the caller can
     * try a foreign-key value; null always stores NULL and returns true.
     */
    protected boolean resolveTypeAndPut(ContentValues contentValues, String column_name, Object value) {
        //1、null的处理
        if (null == value) {
            contentValues.putNull(column_name);
            //2、数据类型的处理
        } else if (value instanceof Boolean) {
            Boolean columnValue = Boolean.class.cast(value);
            contentValues.put(column_name, columnValue);
        } else if (value instanceof String) {
            String columnValue = String.class.cast(value);
            contentValues.put(column_name, columnValue);
        } else if (value instanceof Double) {
            Double columnValue = Double.class.cast(value);
            contentValues.put(column_name, columnValue);
        } else if (value instanceof Float) {
            Float columnValue = Float.class.cast(value);
            contentValues.put(column_name, columnValue);
        } else if (value instanceof Long) {
            Long columnValue = Long.class.cast(value);
            contentValues.put(column_name, columnValue);
        } else if (value instanceof Integer) {
            Integer columnValue = Integer.class.cast(value);
            contentValues.put(column_name, columnValue);
        } else if (value instanceof Short) {
            Short columnValue = Short.class.cast(value);
            contentValues.put(column_name, columnValue);
        } else if (value instanceof Byte) {
            Byte columnValue = Byte.class.cast(value);
            contentValues.put(column_name, columnValue);
        } else if (value instanceof byte[]) {
            byte[] columnValue = byte[].class.cast(value);
            contentValues.put(column_name, columnValue);
        } else if (value instanceof Date) {
            Date columnValue = Date.class.cast(value);
            String columnValue_value = resolveDateTypeToSqlite(columnValue);
            contentValues.put(column_name, columnValue_value);
        } else {
            return false;
        }
        return true;
    }

    protected String resolveDateTypeToSqlite(Date a) {
        // A new formatter is made on each call because SimpleDateFormat instances are not
        // thread-safe; the pattern has no milliseconds, so they are dropped.
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String columnValue = df.format(a);
        return columnValue;
    }

    protected Date resolveStringToDate(String columnValue) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date value = null;
        try {
            // Text that does not match the pattern is logged and yields a null Date.
            value = df.parse(columnValue);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return value;
    }


    /**
     * Core query that every other select overload delegates to; it returns a list that is never
     * null, and empty when nothing matches or the query fails.
     */
    @Override
    public List select(Class entity_class, boolean distinct, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        TableCache tableCache = beanTableMapping.getTableCaches().get(entity_class.getName());
        List result = new ArrayList();
        // A connection that is already open, as under a nested select, is left open for its owner.
        boolean wasOpen = null != db && db.isOpen();
        try {
            // Each clause is rewritten through the table cache only when both the clause and the
            // cache exist; a missing cache makes the query below throw, and the result stays
            // empty.
            selection = (selection != null && tableCache != null) ? tableCache.replace(selection) : selection;
            groupBy = (groupBy != null && tableCache != null) ? tableCache.replace(groupBy) : groupBy;
            having = (having != null && tableCache != null) ? tableCache.replace(having) : having;
            orderBy = (orderBy != null && tableCache != null) ? tableCache.replace(orderBy) : orderBy;
            open();

            // The projection is every mapped column, so valuesToBean can fetch each value by
            // column name.
            Cursor cursor = db.query(distinct, tableCache.getName(), tableCache.getColumnsOfString(), selection, selectionArgs, groupBy, having, orderBy, limit);
            if (null != cursor) {
                try {
                    while (cursor.moveToNext()) {
                        Object bean = this.valuesToBean(entity_class, cursor);
                        // A null bean, which comes from a row whose primary key reads as null or a
                        // bean that cannot be created, is skipped.
                        if (null != bean)
                            result.add(bean);
                    }
                } finally {
                    cursor.close();
                }
            }
            if (!wasOpen)
                close();
        } catch (Exception e) {
            try {
                if (!wasOpen)
                    close();
            } catch (AnormousException e1) {
                e1.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Builds one bean from the current cursor row, or returns the cached instance for that primary
     * key. A referenced-entity attribute triggers a nested select, so one row can cause further
     * queries.
     */
    private Object valuesToBean(Class entity_class, Cursor cursor) {
        TableCache tableCache = beanTableMapping.getTableCaches().get(entity_class.getName());
        Object bean = null;
        try {
            // Needs an accessible no-argument constructor; InstantiationException or
            // IllegalAccessException is logged and null is returned.
            bean = entity_class.newInstance();
            //1、获取所有的cursor返回来的所有的列
            String[] columns = tableCache.getColumnsOfString();


            //2、数据的缓存处理
            String primaryAttributeNmae = tableCache.getPrimaryAttributeName();
            String primaryColumnName = beanTableMapping.findColumnNameByAttributeName(tableCache.getBeanName(), primaryAttributeNmae);
            // The primary key is set first so the cache can be checked before any other column is
            // read.
            resolveSqliteValueToBeanValue(bean, cursor, primaryAttributeNmae, primaryColumnName);
            String cacheKey = "";
            try {
                Object value = ClassUtils.getPropertyValue(bean, primaryAttributeNmae);
                // A null primary key makes the row unusable as a cache key, so the row is dropped.
                if (null == value)
                    return null;
                else
                    cacheKey = tableCache.getName() + value;

                Object cachedObject = BeanCache.get(cacheKey);
                // A cache hit returns the earlier object unchanged, so its fields are not
                // refreshed from this row.
                if (null != cachedObject)
                    return cachedObject;
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (int i = 0; i < columns.length; i++) {
                String column_name = columns[i];
                // The primary column was already handled above.
                if (column_name.equals(primaryColumnName))
                    continue;
                String attribute_name = beanTableMapping.findAttributeNameByColumnName(tableCache.getName(), column_name);
                int resultIndex = resolveSqliteValueToBeanValue(bean, cursor, attribute_name, column_name);

                // -1 means the attribute's type is not a supported simple type, so the column
                // value is treated as the referenced entity's primary key.
                if (resultIndex == -1) {
                    // 引用其他实体: 按其主键查询并赋值
                    String externalColumnsValue = cursor.getString(cursor.getColumnIndex(column_name));
                    Class externalType = beanTableMapping.findTypeOfAttributeByAttributeName(tableCache.getBeanName(), attribute_name);
                    TableCache externalbeCache = beanTableMapping.getTableCaches().get(externalType.getName());
                    String externalAttributeName = externalbeCache.getPrimaryAttributeName();
                    String externalColumnName = beanTableMapping.findColumnNameByAttributeName(externalbeCache.getBeanName(), externalAttributeName);
                    // This nested select goes through the same cache and reuses the open connection.
                    List external_obj = select(externalType, false, externalColumnName + "=?", new String[]{externalColumnsValue}, null, null, null, null);
                    // Only the first match is assigned; if nothing matches, the attribute keeps
                    // its default.
                    if (null != external_obj && external_obj.size() > 0) {
                        try {
                            ClassUtils.setPropertyValue(bean, attribute_name, external_obj.get(0));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
                BeanCache.put(cacheKey, bean);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return bean;
    }

    /**
     * Sets one bean attribute from a column by the attribute's mapped type. It returns 1 on
     * success, -1 for an unsupported type (a referenced entity), and 0 when reading, parsing or
     * setting throws; that error is logged and the attribute is left unset.
     */
    private int resolveSqliteValueToBeanValue(Object bean, Cursor cursor, String attribute_name, String column_name) {
        TableCache tableCache = beanTableMapping.getTableCaches().get(bean.getClass().getName());
        int result = 0;
        Class property_type = beanTableMapping.findTypeOfAttributeByAttributeName(tableCache.getBeanName(), attribute_name);
        try {
            if (property_type.equals(String.class)) {
                String result_value = cursor.getString(cursor.getColumnIndex(column_name));
                ClassUtils.setPropertyValue(bean, attribute_name, result_value);
            } else if (property_type.equals(Boolean.class) || property_type.getName().equals("boolean")) {
                String result_value = cursor.getString(cursor.getColumnIndex(column_name));
                // Only the text "1" or "true" gives true; NULL or any other text gives false.
                boolean a = "1".equals(result_value) || "true".equals(result_value);
                ClassUtils.setPropertyValue(bean, attribute_name, a);
            } else if (property_type.equals(Double.class) || property_type.getName().equals("double")) {
                String result_value = cursor.getString(cursor.getColumnIndex(column_name));
                // Numbers are read as text and parsed with the wrapper constructor; a NULL or
                // non-numeric value throws, and that is caught below and yields 0.
                Double a = new Double(result_value);
                ClassUtils.setPropertyValue(bean, attribute_name, a);
            } else if (property_type.equals(Float.class) || property_type.getName().equals("float")) {
                String result_value = cursor.getString(cursor.getColumnIndex(column_name));
                Float a = new Float(result_value);
                ClassUtils.setPropertyValue(bean, attribute_name, a);
            } else if (property_type.equals(Long.class) || property_type.getName().equals("long")) {
                String result_value = cursor.getString(cursor.getColumnIndex(column_name));
                Long a = new Long(result_value);
                ClassUtils.setPropertyValue(bean, attribute_name, a);
            } else if (property_type.equals(Integer.class) || property_type.getName().equals("int")) {
                String result_value = cursor.getString(cursor.getColumnIndex(column_name));
                Integer a = new Integer(result_value);
                ClassUtils.setPropertyValue(bean, attribute_name, a);
            } else if (property_type.equals(Short.class) || property_type.getName().equals("short")) {
                String result_value = cursor.getString(cursor.getColumnIndex(column_name));
                Short a = new Short(result_value);
                ClassUtils.setPropertyValue(bean, attribute_name, a);
            } else if (property_type.equals(Byte.class) || property_type.getName().equals("byte")) {
                String result_value = cursor.getString(cursor.getColumnIndex(column_name));
                Byte a = new Byte(result_value);
                ClassUtils.setPropertyValue(bean, attribute_name, a);
            } else if (property_type.equals(byte[].class)) {
                // Byte arrays are read as a blob, not as text.
                byte[] result_value = cursor.getBlob(cursor.getColumnIndex(column_name));
                ClassUtils.setPropertyValue(bean, attribute_name, result_value);
            } else if (property_type.equals(Date.class)) {
                String value = cursor.getString(cursor.getColumnIndex(column_name));
                Date a = resolveStringToDate(value);
                ClassUtils.setPropertyValue(bean, attribute_name, a);
            } else {
                // Returns before the success marker, so the caller can tell an unsupported type
                // from a failure.
                return -1;
            }
            result = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public List selectAll(Class entity_class) {
        // No filter, grouping or ordering: every row of the mapped table.
        return select(entity_class, false, null, null, null, null, null, null);
    }

    @Override
    public List select(Class entity_class, String selection, String[] selectionArgs) {
        return select(entity_class, false, selection, selectionArgs, null, null, null, null);
    }

    /**
     * The selection goes through the same table-cache rewriting as every clause in the core
     * select.
     */
    public List select(Class entity_class, String selection, String[] selectionArgs, String groupBy, String having) {
        return select(entity_class, false, selection, selectionArgs, groupBy, having, null, null);
    }

    /**
     * Matches the primary column against id as a bound parameter and returns the first bean, or
     * null if none matches or the class has no mapping.
     */
    @Override
    public Object selectById(Class entity_class, String id) {
        Object result = null;
        TableCache tableCache = beanTableMapping.getTableCaches().get(entity_class.getName());
        if (null != tableCache) {
            String primaryAttributeName = tableCache.getPrimaryAttributeName();
            String primaryColumnName = beanTableMapping.findColumnNameByAttributeName(tableCache.getBeanName(), primaryAttributeName);
            List entities = select(entity_class, primaryColumnName + "=?", new String[]{id});
            if (null != entities && entities.size() > 0)
                result = entities.get(0);
        }
        return result;
    }
}
