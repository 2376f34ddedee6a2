/*
 * Builds an in-memory map between entity beans and SQLite tables from the XML schema that
 * SQLiteXmlParser reads for a Context. Each table becomes a TableCache stored twice in the static
 * tableCaches map, once under its bean name and once under its table name. Its columns are
 * likewise stored under both the column name and beanName+attributeName. The static lookup methods
 * walk these maps to translate names in either direction, so getInstance(context) must have run
 * before any of them. Each getInstance(context) call re-parses the XML and resets the shared
 * static state.
 */
package com.alderen.mobile.android.lib.sqlite.core;

import android.content.Context;
import android.util.Log;

import com.alderen.mobile.android.lib.sqlite.dao.ClassUtils;
import com.alderen.mobile.android.lib.sqlite.exception.SQLiteFrameworkException;
import com.alderen.mobile.android.lib.sqlite.parser.SQLiteXmlParser;
import com.alderen.mobile.android.lib.sqlite.structure.Column;
import com.alderen.mobile.android.lib.sqlite.structure.Database;
import com.alderen.mobile.android.lib.sqlite.structure.Table;
import com.alderen.mobile.android.lib.sqlite.structure.TableConstraint;
import com.alderen.mobile.android.lib.sqlite.structure.TableForeignKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**数据库配置信息类,主要查询bean与表或者实体属性与字段的映射关系
 * 
 *
 */
public class BeanTableMapping {

    /**
     * Static, so it is shared by every instance and read through getDbName without an instance; it
     * is null until a parse succeeds.
     */
    private static String dbName;
    
    private static int version = 1;
    
    /**
     * Holds both key kinds side by side. A bean "a.b.User" mapped to table "t_user" yields two
     * keys, "a.b.User" and "t_user", pointing at the same TableCache.
     */
    private static Map<String,TableCache> tableCaches = new HashMap<String,TableCache>();
    
    /**
     * Parsed schema kept only so SQLiteDBHelper can emit CREATE statements; setDataBaseNull drops
     * it afterwards.
     */
    private Database database;
    
    private static BeanTableMapping beanTableMapping;
    
    private BeanTableMapping(Context context){
        // Static state is reset before parsing, so a failed parse leaves dbName null and no stale
        // tables from an earlier instance; version is not reset and keeps its previous value.
        dbName = null;
        tableCaches.clear();
        
        SQLiteXmlParser parser = new SQLiteXmlParser(context);
        try {
            database = parser.getDatabaseStructure();
            dbName = database.getName();
            version = database.getVersion();
            
            
            //获取表信息结构
            TableCache tableCache;
            int index = 0;
            for(Table table : database.getTables()){
                index = 0;
                tableCache = new TableCache(table.getName(),table.getBeanName());
                tableCache.getConstraints().addAll(table.getConstraints());
                for(Column column : table.getColumns()){
                    //列名作为key
                    tableCache.getColumns().put(column.getName(), column);
                    //bean名称 + 属性名作为key
                    tableCache.getColumns().put(tableCache.getBeanName()+column.getAttributeName(), column);
                    // When several columns carry a primary key, the last one in column order wins.
                    if(column.getPrimaryKey() != null){
                        tableCache.setPrimaryAttributeName(column.getAttributeName());
                    }
                    index ++;
                }
                
                tableCaches.put(tableCache.getBeanName(), tableCache);//以bean名称作为key
                tableCaches.put(tableCache.getName(), tableCache);//以表名称作为key
                
            }
            
            
            
        } catch (SQLiteFrameworkException e) {
            
            // The exception is only logged, so the constructor still returns an instance and later
            // lookups run against whatever was filled before the failure.
            Log.e("error", e.getMessage());
        }
        
    }
    
    public static synchronized BeanTableMapping getInstance(Context context){
        
        // A new instance is built on every call, re-reading the XML and replacing both the static
        // caches and the instance returned by getInstance().
        beanTableMapping = new BeanTableMapping(context);
       
        return beanTableMapping;
    }
    public static synchronized BeanTableMapping getInstance(){
        
        
        // Returns the instance from the latest getInstance(context) call, or null if none has run
        // yet.
        return beanTableMapping;
    }
    /**根据bean名称获取表名
     * @param beanName
     * @return
     */
    public static String findTableNameByBeanName(String beanName){
        
        // An unknown key makes get return null, so the chained call throws NullPointerException;
        // the same holds for every lookup below.
        return tableCaches.get(beanName).getName();
    }
    
    /**根据表名获取bean名称
     * @param tableName
     * @return
     */
    public static String findBeanNameByTableName(String tableName){
        
        return tableCaches.get(tableName).getBeanName();
    }
    
    /**根据列名获取属性名
     * @param columnName
     * @return
     */
    public static String findAttributeNameByColumnName(String tableName,String columnName){
        // The first key may be a table name or a bean name, since both map to the same TableCache;
        // the column key must be the plain column name.
        return tableCaches.get(tableName).getColumns().get(columnName).getAttributeName();
    }
    
    /**根据属性名称获取列名
     * @param bean
     * @param attributeName
     * @return
     */
    public static String findColumnNameByAttributeName(String bean,String attributeName){
        
        // The column key is the bean name concatenated directly with the attribute, e.g.
        // "a.b.User" and "age" give "a.b.Userage".
        return tableCaches.get(bean).getColumns().get(bean+attributeName).getName();
    }
    /**根据属性名称获取该属性的类型信息
     * @param bean
     * @param attributeName
     * @return
     */
    public static Class findTypeOfAttributeByAttributeName(String bean,String attributeName){
        
        return tableCaches.get(bean).getColumns().get(bean+attributeName).getAttributeClass();
    }
    
    public static String getDbName() {
        return dbName;
    }

    public static int getVersion() {
        return version;
    }

    public static Map<String,TableCache> getTableCaches() {
        return tableCaches;
    }

    public Database getDatabase() {
        return database;
    }

    public void setDataBaseNull() {
        database = null;
    }

    

    
    /**
     * Per-table cache; an inner class, so instances are created only from the BeanTableMapping
     * constructor.
     */
    public class TableCache{
        private String name;
        private String beanName;
        //只有字段和主键应该写，剩下的与bean属性和表字段无关
        //key为列名或者bean名称 + 属性名
        private Map<String,Column> columns;
        private ArrayList<TableConstraint> constraints;
        //主键属性名称
        private String primaryAttributeName;
        /**
         * Rewrites a statement written with bean names into table and column names. For bean
         * "a.b.User", table "t_user" and attribute "age" on column "user_age", "select * from User
         * where User.age > 1" becomes "select * from t_user where user_age > 1".
         */
        public String replace(String string){

            String bname = this.beanName.substring(this.beanName.lastIndexOf(".")+1);
            //替换
            for(Column c : this.columns.values()){
                
                // Qualified attributes are replaced first, before the bare bean name, so
                // "User.age" is not broken up by the name replacement. The word boundary keeps
                // "User.age" from matching inside "User.ageGroup". Each Column appears twice in
                // the map, so it is visited twice, and the second pass finds nothing left to
                // replace.
                string = string.replaceAll(Pattern.quote(bname+"."+c.getAttributeName())+"\\b", c.getName());
            }
            
            if(!bname.equals(this.name)){
                
                // A space is required on both sides so that only whole words change; the next two
                // steps cover a name followed by "(" and a name at the very end of the string,
                // which has no trailing space.
                string = string.replaceAll(" "+bname+" ", " "+this.name+" ");
                string = string.replaceAll(" "+bname+"\\(", " "+this.name+"(");
                if(string.endsWith(" "+bname)){
                    
                    string = string.substring(0, string.lastIndexOf(" "+bname))+" "+this.name;
                }
            }
            return string;
        }
        
        /**获取所有列名(不含bean名称 + 属性名的key)
         * @return
         */
        public String[] getColumnsOfString(){
            // Composite keys begin with the full bean name, so dropping every key that contains it
            // leaves one entry per column. The order follows HashMap iteration.
            List<String> cS = new ArrayList<String>();
            for(String col : this.columns.keySet()){
                if(col.indexOf(this.beanName)<0){
                    cS.add(col);
                }
            }
            String[] ss = new String[cS.size()];
            for(int i = 0; i<cS.size(); i++){
                ss[i] = cS.get(i);
            }
            return ss;
        }
        public String getPrimaryAttributeName() {
            return primaryAttributeName;
        }
        public void setPrimaryAttributeName(String primaryAttributeName) {
            this.primaryAttributeName = primaryAttributeName;
        }
        /**构造函数
         * @param name
         * @param beanName
         */
        public TableCache(String name,String beanName){
            this.name = name;
            this.beanName = beanName;
            this.columns = new HashMap<String,Column>();
            this.constraints = new ArrayList<TableConstraint>();
        }
        
        /**如果存在字段外键或者表外键改变主键情况，取得值 
         * @param foreignKeyName
         * @param referenceBean
         * @return
         */
        public Object getReferenceForeignKeyVulue(String foreignKeyName,Object referenceBean){
            // Scans the table's constraints for a foreign key whose local column list contains
            // foreignKeyName and which references the class of referenceBean. The value of the
            // referenced attribute is then read from that bean by reflection. It returns null when
            // nothing matches or when reflection fails. Only the first matching constraint is
            // used.
            Object valueRes = null;
            
            for(TableConstraint tableConstraint : this.getConstraints()){
                TableForeignKey tableForeignKey = tableConstraint.getForeignKey();
                if(tableForeignKey == null){
                    continue;
                }
                List<String> columns = tableForeignKey.getColumns();
                
                String tableReference = tableForeignKey.getReference().getTableReference();//table，bean
                
                List<String> columnReference = tableForeignKey.getReference().getColumnsReferences();//被引用的字段
                
                // Foreign key and referenced column lists are paired by position. For FOREIGN KEY
                // (a, b) REFERENCES t(x, y), foreignKeyName "b" gives index 1 and so column "y".
                int index = columns.indexOf(foreignKeyName);
                if(index < 0){
                    continue;
                }
                String columnRef = columnReference.get(index);//tableReference字段
                
                String beanRefenenceName = BeanTableMapping.findBeanNameByTableName(tableReference);//获取bean名称
                // Checks the referenced table's bean against the runtime class name, so a subclass
                // instance of the mapped bean does not match.
                if(!referenceBean.getClass().getName().equals(beanRefenenceName)){
                    continue;
                }
                String attr = BeanTableMapping.findAttributeNameByColumnName(tableReference, columnRef);
                try {
                    valueRes = ClassUtils.getPropertyValue(referenceBean, attr);
                } catch (Exception e) {
                    
                    e.printStackTrace();
                }
                break;
            }
            
            return valueRes;
        }
        public String getKey(){
            // Uses the same beanName+attribute format as the composite column keys, so
            // columns.get(getKey()) returns the primary key column. With no primary key, the
            // result ends in "null".
            return this.beanName+this.primaryAttributeName; 
        }
        public String getName() {
            return name;
        }

        public String getBeanName() {
            return beanName;
        }

        public Map<String, Column> getColumns() {
            return columns;
        }

        public ArrayList<TableConstraint> getConstraints() {
            return constraints;
        }
        
    }

}
