/*
 * Opens a per-user SQLite database. Its file name is userInfo prefixed to the configured name, and
 * its version comes from the configuration; both are read through BeanTableMapping. On first
 * creation it runs the schema's CREATE statements for tables, then views, then triggers. Upgrades
 * only log the two version numbers.
 */
package com.alderen.mobile.android.lib.sqlite.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alderen.mobile.android.lib.sqlite.structure.Database;

public class SQLiteDBHelper extends SQLiteOpenHelper {
    
	private Context context;
	
	public SQLiteDBHelper(Context context, String userInfo) {
		
		// The super call must come first, so the name and version come from static helpers. Each
		// helper calls getInstance(context), so the XML is parsed twice before the superclass is
		// constructed.
		super(context,databaseName(context, userInfo),null,databaseVersion(context));
		this.context = context;
		//提供此方法创建数据库
		SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		// Opening the database here forces SQLiteOpenHelper to run onCreate immediately. The
		// connection is then closed.
		sqLiteDatabase.getPath();
		sqLiteDatabase.close();
	}
	public SQLiteDBHelper(Context context, String userInfo, SQLiteDatabase.CursorFactory factory) {
	
	    super(context,databaseName(context, userInfo),factory,databaseVersion(context));
        this.context = context;
    }
	private static String databaseName(Context context,String userInfo){
	    BeanTableMapping.getInstance(context);
	    // Example: userInfo "u1" and configured name "app.db" give "u1app.db". If the parse
	    // failed, dbName is null and the name ends in "null".
	    return userInfo+BeanTableMapping.getDbName();
	}
	private static int databaseVersion(Context context){
	    BeanTableMapping.getInstance(context);
	    return BeanTableMapping.getVersion(); 
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		createDataBaseStructure(db);
        
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(getClass().toString(), "Database OnUpgrade Called");
		Log.i(getClass().toString(), "oldVersion = " + oldVersion + ", newVersion = " + newVersion);
		
	}
	
	/**创建数据库的表结构
	 * @param db
	 */
	private void createDataBaseStructure(SQLiteDatabase db){
	    // Builds yet another instance, so the Database structure is freshly parsed and not null.
	    Database dbStructure = BeanTableMapping.getInstance(context).getDatabase();
        
        // 创建表
        for (int i = 0; i < dbStructure.getTables().size(); i++) {
            db.execSQL(dbStructure.getTableCreateStatement(i));
        }
        
        // 创建视图
        for (int i = 0; i < dbStructure.getViews().size(); i++) {
            db.execSQL(dbStructure.getViewCreateStatement(i));
        }
        
        // 创建触发器
        for (int i = 0; i < dbStructure.getTriggers().size(); i++) {
            db.execSQL(dbStructure.getTriggersCreateStatement(i));
        }
        
        // Clears only the Database reference; dbName, version and tableCaches are static and stay
        // available for name lookups.
        BeanTableMapping.getInstance(context).setDataBaseNull();
	}
}
