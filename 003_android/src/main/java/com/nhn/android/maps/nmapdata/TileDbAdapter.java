/*
 * Stores map tile images in a SQLite table keyed by uid, one database file per name. The
 * constructor opens the file and counts its rows. insertTile stores a fetched buffer together with
 * where its body starts and ends, and selectTile builds a stream over just that body. Once the
 * count reaches 100, the next insert deletes the whole file and reopens it empty, which is also
 * what clearTiles does on demand. The insert, select and clear methods are synchronized on the
 * adapter.
 */
package com.nhn.android.maps.nmapdata;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.nhn.android.data.DBAdapter;
import com.nhn.android.maps.opt.StorageUtil;
import com.nhn.android.maps.opt.CompressedInputStream;
import com.nhn.android.maps.nmapmodel.TileEntry;

import java.io.File;

public class TileDbAdapter extends DBAdapter {

	private static final String[] tileColumns = { "uid", "imgsize", "bodyindex", "tileimg" };
	
	private static final String[] uidColumn = { "uid" };

	/**
	 * Rows found at open plus inserts since then; it drives the wipe in insertTile and is reset to
	 * 0 whenever the file is recreated.
	 */
	private int tileCount = 0;

	private Context context = null;

	private String dbName = null;

	enum TileTable implements Table {
		MapTile(
				"create table if not exists MapTile (uid integer primary key, created long, imgsize int, bodyindex int, tileimg blob);");

		String createSql;

		private TileTable(final String createSql) {
			this.createSql = createSql;
		}

		@Override
		public String tableName() {
			return name();
		}

		@Override
		public String getCreateTableSql() {
			return createSql;
		}

		@Override
		public String getCreateIndexSql() {
			return null;
		}

	}

	public TileDbAdapter(final Context context, String dbName) {

		// The five known file names get version 1; any other name is opened with version 0.
		int version = 0;
		if (dbName.equals("mapTile.db")) {
			version = 1;
		} else if (dbName.equals("SatelliteTile.db")) {
			version = 1;
		} else if (dbName.equals("OverlayTile.db")) {
			version = 1;
		} else if (dbName.equals("TrafficTile.db")) {
			version = 1;
		} else if (dbName.equals("BicycleTile.db")) {
			version = 1;
		}

		super.open(context, dbName, version, false);

		this.context = context;
		this.dbName = dbName;

		if (database != null) {

			Cursor mCursor = query(TileTable.MapTile, tileColumns, null, null, null, null, null, null);

			if (mCursor != null) {
				tileCount = mCursor.getCount();
				mCursor.close();
			}
		}

	}

	@Override
	protected Table[] createTables() {
		return TileTable.values();
	}

	@Override
	protected void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public synchronized boolean insertTile(final int uid, final Object tileData, final int size) {

		boolean success = false;

		// When storage lacks room for size bytes, nothing is written and the call returns false.
		if ( !StorageUtil.hasSpaceFor(size, false) ) {
			return success;
		}

		// The cap is kept by dropping the whole database file, not by evicting old rows; if
		// getDatabaseName gives null, the insert is abandoned.
		if (tileCount >= 100) {

			String path = super.getDatabaseName();
			if (path == null) {
				return success;
			}

			File file = new File(path);
			if (file.exists()) {
				close();
				file.delete();
				super.open(context, dbName, 1, false);
				tileCount = 0;
			}
		}

		final CompressedInputStream imgStreamData = (CompressedInputStream) tileData;

		int imgIdx = 0;

		byte[] data = imgStreamData.getBuffer();

		if (imgStreamData.offset == 0 ) {
			// skip past the header terminator (CR LF CR LF)
			for (imgIdx = 0; (imgIdx+4) < size; imgIdx++) {
				if ( (data[imgIdx] == 0x0D) && (data[imgIdx+1] == 0x0A) && (data[imgIdx+2] == 0x0D) && (data[imgIdx+3] == 0x0A) )
					break;
			}
			imgIdx += 4;
		} else {
			imgIdx = imgStreamData.offset;
		}

		// A row with the same uid is overwritten, yet tileCount still grows by one.
		final String ins_sql = "INSERT OR REPLACE INTO MapTile (uid,created,imgsize,bodyindex,tileimg) VALUES (?,?,?,?,?)";

		final SQLiteStatement insertStmt = database.compileStatement(ins_sql);

		insertStmt.bindLong(1, uid);
		insertStmt.bindLong(2, System.currentTimeMillis());
		// The full buffer, header included, is stored, and imgsize is where the body ends: at size
		// for a buffer that starts with its header, else size bytes past the body's offset. With
		// the body at 14 either gives 2014 for a 2000-byte body, and selectTile subtracts 14.
		insertStmt.bindLong(3, imgStreamData.offset == 0 ? size : size + imgIdx);
		insertStmt.bindLong(4, imgIdx);
		insertStmt.bindBlob(5, data);
		insertStmt.execute();
		insertStmt.close();
		success = true;

		tileCount++;

		return success;
	}

	public synchronized TileEntry selectTile(int uid) {

		Cursor mCursor = null;

		TileEntry tdi = null;
		byte[] data = null;

		try {
			database.beginTransaction();

			StringBuilder strBuf = new StringBuilder();
			strBuf.append("uid").append("=").append(uid);
			
			mCursor = query(TileTable.MapTile, tileColumns, strBuf.toString(), null, null, null, null, null);

			// Returning here still runs endTransaction in the outer finally.
			if (mCursor == null) {
				return null;
			}

			try {
				if (mCursor.getCount() != 0) {

					mCursor.moveToFirst();
					int column = mCursor.getColumnIndexOrThrow("tileimg");

					data = mCursor.getBlob(column);

					column = mCursor.getColumnIndexOrThrow("bodyindex");

					int bodyIndex = mCursor.getInt(column);

					column = mCursor.getColumnIndexOrThrow("imgsize");
					int imgSize = mCursor.getInt(column);

					tdi = new TileEntry();
					tdi.size = imgSize - bodyIndex;

					// The stream starts at bodyindex in the full stored blob and spans only the
					// body length.
					tdi.data = new CompressedInputStream(data, bodyIndex, imgSize - bodyIndex);
				}
			} finally {
				mCursor.close();
			}

			database.setTransactionSuccessful();
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
			database.endTransaction();
		}

		return tdi;
	}

	/**
	 * Nothing happens when the path is null or the file is absent.
	 */
	public synchronized void clearTiles() {

		String path = super.getDatabaseName();
		if (path == null) {
			return;
		}

		File file = new File(path);
		if (file.exists()) {
			close();
			file.delete();
			super.open(context, dbName, 1, false);
			tileCount = 0;
		}
	}
}
