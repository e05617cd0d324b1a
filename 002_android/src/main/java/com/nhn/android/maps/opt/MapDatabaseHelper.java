/*
 * Opens a SQLite database in a per-package directory on internal or external storage. The two base
 * directories are static, shared by every instance and set on first use, and the constructor
 * appends the database name to the chosen one. Unless that directory is the external one, the
 * stock SQLiteOpenHelper opening is used. Otherwise getWritableDatabase opens the file itself,
 * runs onCreate or onUpgrade, and keeps one cached handle.
 */
package com.nhn.android.maps.opt;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public abstract class MapDatabaseHelper extends SQLiteOpenHelper {
	private SQLiteDatabase cachedDatabase = null;
	private boolean useSuperDatabase = true;
	private static String internalDbDir;
	private static String externalDbDir;
	private final String dbName;
	private final String dbPath;
	private final SQLiteDatabase.CursorFactory factory;
	private final int version;
	private boolean opening = false;

	public MapDatabaseHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory,
			int version, boolean useExternalDb) {
		super(context, dbName, factory, version);
		this.factory = factory;
		this.version = version;
		this.dbName = dbName;

		if (this.dbName == null) {
			this.dbPath = null;
		} else {
			String baseDir = getBaseDir(useExternalDb);
			if (baseDir != null) {
				this.dbPath = new StringBuilder(baseDir).append(dbName).toString();
			} else {
				this.dbPath = null;
			}
			// A reference comparison works here because baseDir is the same string object held by
			// the static field. When external storage is unavailable, baseDir is null and the
			// stock helper stays in use.
			if (baseDir != null && baseDir == externalDbDir) {
				useSuperDatabase = false;
			}
		}
	}

	public String getDbPath() {
		return dbPath;
	}

	public static String getBaseDir(boolean useExternalDb) {
		// Initialization runs again on every call while either field is null, for example while
		// external storage is unmounted.
		if (internalDbDir == null || externalDbDir == null) {
			initDirs(useExternalDb);
		}
		if (useExternalDb) {
			return externalDbDir;
		} else {
			return internalDbDir;
		}
	}

	public static void initDirs(boolean useExternalDb) {
		if (externalDbDir == null) {
			initExternalDir();
		}
		if (internalDbDir == null) {
			initInternalDir();
		}
	}

	private static void initInternalDir() {
		String pkgName = ServerConfig.getApiKey();
		File fRoot = Environment.getDataDirectory();
		// Resolves to <data dir>/data/<api key>/databases/ with a trailing slash, so a file name
		// can be appended directly.
		File fDbDir = new File(fRoot, new StringBuilder("data/").append(
				pkgName).append("/databases/").toString());
		fDbDir.mkdirs();

		if (fDbDir.exists()) {
			internalDbDir = new StringBuilder(fDbDir.getAbsolutePath())
					.append("/").toString();
		} else {
			internalDbDir = null;
		}
	}

	private static void initExternalDir() {
		if (!StorageUtil.isExternalStorageMounted()) {
			return;
		}
		
		String pkgName = ServerConfig.getApiKey();
		File fRoot = Environment.getExternalStorageDirectory();
		File fDbDir = new File(fRoot, new StringBuilder("Android/data/")
				.append(pkgName).append("/databases/").toString());
		// mkdirs returns true only when it creates the directory, so files move over from the
		// older <external root>/data/<api key>/databases/ location just once. If the file list is
		// rejected, the method returns before externalDbDir is set.
		if (fDbDir.mkdirs()) {
			// move databases from the old location into the newly created directory
			File fOldDbDir = new File(fRoot, new StringBuilder("data/").append(
					pkgName).append("/databases/").toString());
			if (fOldDbDir.exists() && fOldDbDir.isDirectory()) {
				File[] files = fOldDbDir.listFiles();
				if (!ValidationUtils.isNotNull(files)) {
					return;
				}

				for (File file : files) {
					file.renameTo(new File(fDbDir, file.getName()));
				}
			}
		}

		if (fDbDir.exists()) {
			externalDbDir = new StringBuilder(fDbDir.getAbsolutePath())
					.append("/").toString();
		} else {
			externalDbDir = null;
		}
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		if (useSuperDatabase) {
			return super.getWritableDatabase();
		}

		if (cachedDatabase != null && cachedDatabase.isOpen()
				&& !cachedDatabase.isReadOnly()) {
			return cachedDatabase; // The database is already open for
									// business
		}

		// Stops onCreate, onUpgrade or onOpen from calling back into this method while the open is
		// still in progress.
		if (opening) {
			throw new IllegalStateException(
					"getWritableDatabase called recursively");
		}

		boolean success = false;
		SQLiteDatabase db = null;
		try {
			opening = true;
			db = SQLiteDatabase.openOrCreateDatabase(dbPath, factory);
			// get the database version, and upgrade if necessary
			int version = db.getVersion();
			// A stored version of 0 runs onCreate; any other mismatch, higher or lower, runs
			// onUpgrade. For example, stored 2 with target 3 calls onUpgrade(db, 2, 3). The new
			// version is set in the same transaction, so it changes only if the callback
			// completes.
			if (version != this.version) {
				try {
					db.beginTransaction();
					if (version == 0) {
						onCreate(db);
					} else {
						onUpgrade(db, version, this.version);
					}
					db.setVersion(this.version);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			onOpen(db);
			success = true;
			return db;
		} finally {
			// On success the new handle replaces any older cached one, which is closed. On failure
			// the newly opened database is closed.
			opening = false;
			if (success) {
				if (cachedDatabase != null) {
					try {
						cachedDatabase.close();
					} catch (Exception e) {
					}
				}
				cachedDatabase = db;
			} else {
				if (db != null) {
					db.close();
				}
			}
		}
	}

}
