/*
 * Abstract base for an SQLite-backed store. A subclass supplies its table definitions through
 * createTables and its migration steps through upgradeTables. open builds a private helper around
 * this adapter and opens a writable database. Whenever the helper reports a writable open, it runs
 * every table's create SQL, and the index SQL when there is any, so those statements have to
 * succeed when the table already exists. query reads through a retry loop that rebuilds the table
 * after repeated SQL failures.
 */
package com.nhn.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.nhn.android.maps.opt.MapDatabaseHelper;
import com.nhn.android.maps.opt.SystemUtils;

public abstract class DBAdapter {
	
	public interface Table {
		
		String tableName();
		
		String getCreateTableSql();
		
		String getCreateIndexSql();
		
	}
	
	private String dbName;
	private Table[] tables;
	
	public DatabaseHelper dbHelper;	
	public SQLiteDatabase database;
	
	/**
	 * Catches any SQLException from the subclass migration, so a failed upgrade is only logged and
	 * opening continues. Both the helper's onUpgrade and safeUpgrade go through here.
	 */
	final void onUpgradeInternal(SQLiteDatabase database, int oldVersion, int newVersion) {
		
		try {
			upgradeTables(database, oldVersion, newVersion);
		} catch (SQLException e) {
			
			e.printStackTrace();
		}
	}
	
	abstract protected void upgradeTables(SQLiteDatabase database, int oldVersion, int newVersion);

    /**
     * safeUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) <br>
     *  upgrade 를 호출하고, SQLException 이 발생하더라도 넘어갈수 있도록 예외 처리가 들어가 있다.
     *
     * @param db
     *            업그레이드할 DB
     * @param oldVersion
     *            이전 버전.
     * @param newVersion
     *            업그레이드 한 버전.
     * */
    final void safeUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgradeInternal(db, oldVersion, newVersion);
    }
	
	public String getDatabaseName() {
		
		return this.dbHelper.getDbPath();
	}
	
	public static void setDebugMode(boolean debug){
		
		MapDatabaseHelper.initDirs(debug);
	}
	
	public void open(Context context, String dbName, int dbVersion, boolean externalMemory) {

		// tables must be assigned before the helper is built and the database opened, because the
		// helper's onOpen iterates this array.
		this.tables = this.createTables();
		this.dbName = dbName;
		this.dbHelper = new DatabaseHelper(context, dbName, dbVersion, externalMemory, this);
		this.openWritableDatabase();
	}
	
	protected abstract Table[] createTables();
	
	public void openWritableDatabase() throws SQLException {

		this.database = this.dbHelper.getWritableDatabase();
	}

    /**
     * DB 를 연다. DB 가 존재하지 않을 경우 DB 를 생성하고, 열릴 때 테이블을 생성 한다.
     *
     * @throws SQLException
     *             if the database could be neither opened or created
     * */
    public void openDatabase() throws SQLException {
        openWritableDatabase();
    }

	public void close() {
		this.database.close();
	}
	
	public boolean isOpen(){
		return this.database.isOpen();
	}
	
	/**
	 * A null return tells the caller the table has just been dropped and recreated. Trace:
	 * attempts at counts 0, 1 and 2 each throw, and the call with count 3 rebuilds the table
	 * without querying again.
	 */
	private Cursor queryWithRetry(Table table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit, int retryCount){
		
		// after three failed attempts the table is rebuilt and no cursor is returned
		if(retryCount == 3){
			this.dropAndRecreateTable(table);
			return null;
		}
		
		Cursor cursor = null;
		
		try {
			cursor = this.database.query(table.tableName(), columns, selection,
					selectionArgs, groupBy, having, orderBy, limit);
		} catch (SQLException e) {
			
			e.printStackTrace();
			
			// Waits briefly before the next attempt. Each retry adds one to retryCount, so the
			// recursion is at most four calls deep.
			SystemUtils.sleep(10L);
			return this.queryWithRetry(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, retryCount + 1);
		}
		
		return cursor;
	}
	
	protected Cursor query(Table table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		
		return this.queryWithRetry(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, 0);
	}
	
	/**
	 * Recreation runs the same create and index SQL as onOpen, on the adapter's current database.
	 * Every row in the table is lost.
	 */
	private void dropAndRecreateTable(Table table){
		
		this.dropTable(table.tableName());
		this.createTable(this.database, table);
	}
	
	protected void dropTable(String tableName) {
		
		this.database.execSQL("DROP TABLE IF EXISTS " + tableName);
	}
	
	private void createTable(SQLiteDatabase db, Table table){
		
		db.execSQL(table.getCreateTableSql());
    	
    	String createIndex = table.getCreateIndexSql();
    	
    	// The index statement is optional: a null or empty string skips it.
    	if(!TextUtils.isEmpty(createIndex)){	
    		db.execSQL(createIndex);
    	}
	}
	
	private class DatabaseHelper extends MapDatabaseHelper {

		private final DBAdapter adapter;

		public DatabaseHelper(Context context, String dbName, int dbVersion, boolean externalMemory, DBAdapter adapter) {
			
			super(context, dbName, null, dbVersion, externalMemory);
			this.adapter = adapter;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}
		
		@Override
		public void onOpen(SQLiteDatabase db) {
			
			// A read-only database cannot take CREATE statements, so table setup is skipped.
			if(db.isReadOnly()){
				return;
			}
			
        	for(Table table : tables){

        		createTable(db, table);
        	}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			if(this.adapter != null){
				// The adapter may be null, in which case no migration runs and only onCreate,
				// which does nothing, follows.
				this.adapter.onUpgradeInternal(db, oldVersion, newVersion);
			}
						
			this.onCreate(db);
		}		
	}
}
