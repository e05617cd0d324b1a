package com.nhn.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.nhn.android.util.LogUtil;

/**
 * SQLite를 이용하여 테이블을 만들고, 조회를 수행할 수 있다.
 * DB 오픈,닫기를 수행하고, <br>
 * DB 업그레이드시 발생하는 예외로 인해 중단되지 않도록 처리 한다.
 * DB 테이블이 생성될때 DBAdapter를 상속받아 구현된 테이블에 sql문장을 생성해 달라고 요청한다.
 * */
public abstract class DBAdapter {

    public DatabaseHelper dbHelper; // DB 생성 및 관리를 위한 Helper
    public SQLiteDatabase database; // DB를 가리키는 변수

    private String databaseName; // Database 이름
    private Table[] tables;

    /**
     * 테이블 이름과 테이블, 인덱스 생성 sql 문장을 제공한다.
     * */
    public static interface Table {
        String tableName();

        String getCreateTableSql();

        String getCreateIndexSql();
    }

    /**
     * upgrade(SQLiteDatabase db, int oldVersion, int newVersion) <br>
     * DB 버전이 올라갈 때 호출된다. 하위 클래스에서 구현한다.<br>
     * <br>
     * 테이블의 업그레이드 할 때 주의 사항<br>
     *  <li>-기존의 테이블을 변경하지 마십시오.</li>
     *      <li>-기능이 삭제된 테이블 (임시 테이블, 등)은 drop 하고, 기능이 추가된 테이블은 create 하십시오.</li>
     *      <li>-DBAdapter.safeUpgrade에서 SQLException 을 잡고 있으므로, 테이블 생성시 예외사항은 신경 쓰지 않아도 됩니다.</li>
     *      <br>
     *
     * @param db
     *            업그레이드할 DB
     * @param oldVersion
     *            이전 버전.
     * @param newVersion
     *            업그레이드 한 버전.
     * */
    public abstract void upgrade(SQLiteDatabase db, int oldVersion, int newVersion);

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
        // Only SQLException is swallowed. Any other exception from upgrade leaves onUpgrade and
        // fails the open.
        try {
            upgrade(db, oldVersion, newVersion);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * DB 의 이름을 돌려준다.
     *
     * */
    public String getDatabaseName() {
        // The name is read from the helper, so open() has to have run first.
        return this.dbHelper.getDbName();
    }

    public static void setDebugMode(boolean debug) {
        DebuggableOpenHelper.setDebuggable(debug);
    }

    /**
     * DBAdapter의 준비.
     *
     * @param context
     *            this will be used to open or create the database
     * */
    public void open(Context context, String databaseName, int dbVersion, boolean debuggable) {
        // createTables must run before the helper is built and opened, because onOpen walks the
        // tables array and would find it null otherwise.
        tables = createTables();
        this.databaseName = databaseName;
        this.dbHelper = new DatabaseHelper(context, databaseName, dbVersion, debuggable, this);
        openDatabase();
    }

    // DB 에 생성할 테이블 목록을 돌려준다.
    public abstract Table[] createTables();

    /**
     * DB 를 연다. DB 가 존재하지 않을 경우 DB 를 생성하고, 열릴 때 테이블을 생성 한다.
     *
     * @throws SQLException
     *             if the database could be neither opened or created
     * */
    public void openDatabase() throws SQLException {
        this.database = dbHelper.getWritableDatabase();
    }

    /**
     * DB 를 닫는다.
     * */
    public void close() {
        // close and isOpen need a successful openDatabase; before that, database is null.
        database.close();
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    /**
     * Queries up to three times, pausing after each SQLException. The fourth call (retry == 3)
     * drops and recreates the table, losing its rows, and returns null instead of a Cursor, so
     * callers must handle null.
     */
    protected Cursor queryWithRetry(Table table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit, int retry) {
        if (retry == 3) {
            // 3회 에러 발생시 테이블을 지우고 다시 생성
            recreateTable(table);
            return null;
        }
        Cursor c = null;
        try {
            c = database.query(table.tableName(), columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (SQLException e) {
            e.printStackTrace();
            LogUtil.sleep(10);
            return queryWithRetry(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, retry + 1);

        }
        return c;
    }

    public Cursor query(Table table, String[] columns, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy, String limit) {
        // Starts at 0, so attempts 0, 1 and 2 query and attempt 3 rebuilds the table.
        return queryWithRetry(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, 0);
    }

    private void recreateTable(Table table) {
        String tableName = table.tableName();
        // The table is dropped first, so it is rebuilt empty from its create SQL.
        dropTable(tableName);
        createTable(database, table);
    }

    protected void dropTable(String tableName) {
        database.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    /**
     * DB 의 테이블이 생성된다.
     *
     * @param db
     *            테이블을 생성할 DB
     * @param table
     *            디비에 삽입할 테이블
     * */
    private void createTable(SQLiteDatabase db, Table table) {
        // This runs on every writable open through onOpen, so the create SQL must tolerate an
        // existing table (for example with IF NOT EXISTS), or execSQL throws on the second open.
        db.execSQL(table.getCreateTableSql());
        String createIndexSql = table.getCreateIndexSql();
        // A null or empty index statement means the table gets no index.
        if (!TextUtils.isEmpty(createIndexSql)) {
            db.execSQL(createIndexSql);
        }
    }

    /**
     * DB Helper 클래스. <br>
     * onOpen시 쓰기 가능한 DB 이면 모든 table을 생성 함.<br>
     * onUpgrade시 DBAdapter.safeUpgrade 를 호출 함.
     * </br>
     */
    class DatabaseHelper extends DebuggableOpenHelper {
        private final DBAdapter adapter;

        public DatabaseHelper(Context context, String databaseName, int upgradeVer, boolean debuggable,
                DBAdapter adapter) {
            super(context, databaseName, null, upgradeVer, debuggable);
            this.adapter = adapter;
        }

        /**
         * db를 새로 새성할때 호출되는 메소드.
         **/
        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // A read-only database cannot take CREATE statements, so table creation is left to a
            // later writable open.
            if(db.isReadOnly())
            {
                return;
            }

            // Reads the enclosing adapter's tables, set in open() before the helper exists.
            for (Table table : tables) {
                createTable(db, table);
            }
        }

        /**
         * db를 업그레이드 해서 다시 사용할떄 호출되는 메소드.
         * <p>
         * 버전에 따른 예외사항 처리를 DBAdapter.upgrade()에서 해 주면 OK.
         * </p>
         * */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if(adapter != null) {
                adapter.safeUpgrade(db, oldVersion, newVersion);
            }
            // onCreate is empty. Tables are created in onOpen, which runs after onUpgrade.
            onCreate(db);
        }
    }

}
