/*
 * Gives the data manager five tile database adapters, one for each index from 0 to 4 and each with
 * its own database file name. Every database is internal, and no offline or external adapter is
 * ever supplied. The single instance is created lazily on the first getInstance call.
 */
package com.nhn.android.maps.opt;

import android.content.Context;

import com.nhn.android.data.DBAdapter;
import com.nhn.android.data.DataManager;
import com.nhn.android.maps.nmapdata.TileDbAdapter;

public class TileDBAdapterProvider implements DataManager.DBAdapterProvider {

	private static TileDBAdapterProvider instance = null;
	
	public static TileDBAdapterProvider getInstance() {
		if (instance == null) {
			instance = new TileDBAdapterProvider();
		}
		return instance;
	}

	@Override
	public int getDBSize() {
		return 5;
	}

	@Override
	public boolean isExternalMemory(int dbIndex) {
		return false;
	}

	@Override
	public DBAdapter createDBAdapter(Context context, int dbIndex) {
		DBAdapter dbAdapter = null;
		// Any index outside 0 to 4 yields null. Callers that stay below getDBSize's 5 always
		// receive an adapter.
		switch (dbIndex) {
		case 0:
			dbAdapter = new TileDbAdapter(context, "mapTile.db");
			break;
		case 1:
			dbAdapter = new TileDbAdapter(context, "SatelliteTile.db");
			break;
		case 2:
			dbAdapter = new TileDbAdapter(context, "OverlayTile.db");
			break;
		case 3:
			dbAdapter = new TileDbAdapter(context, "TrafficTile.db");
			break;
		case 4:
			dbAdapter = new TileDbAdapter(context, "BicycleTile.db");
			break;
		}
		return dbAdapter;	
	}

	@Override
	public DBAdapter getOfflineDBAdapterIfExist(Context context, int dbIndex) {
		return null;
	}

	@Override
	public DBAdapter getExternalDBAdapter(Context context, int dbIndex) {
		return null;
	}

}
