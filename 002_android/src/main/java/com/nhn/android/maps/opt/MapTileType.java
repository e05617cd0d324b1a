/*
 * Holds the selected map tile type and builds tile image URLs for it. setMapTileType picks an
 * index into the layer tables. buildTileUrl combines that table entry with a base URL from
 * baseUrls, the tile coordinates and, for traffic overlays, the traffic level, and writes the
 * result into the tile's filePath. The static tileDebugEnabled flag decides on each call which
 * table and URL layout are used. Per-instance state is the type, the alternative-URL switch and
 * the traffic level, each changed through its setter.
 */
package com.nhn.android.maps.opt;

import android.util.Log;

import java.util.Formatter;

public class MapTileType {
	private static class TileTypeInfo {
		public String format;
		public String baseLayer;
		public String overlayLayers;

		public TileTypeInfo(String format, String baseLayer, String overlayLayers) {
			this.format = format;
			this.baseLayer = baseLayer;
			this.overlayLayers = overlayLayers;
		}
	}

	/**
	 * The three flags are chained only at class initialization. Assigning debugEnabled later
	 * changes neither tileDebugEnabled nor tileTypeCount.
	 */
	public static boolean debugEnabled = true;
	public static boolean tileDebugEnabled = debugEnabled;
	public static boolean overlayDebugEnabled = tileDebugEnabled;

	private int mapTileType = 0;

	private boolean useAltUrl;
    private int trafficLevel = 0;

	/**
	 * 33 matches the number of debugTileLayers entries. It is the range setMapTileType accepts
	 * when debugEnabled was true at class load.
	 */
	public static final int tileTypeCount = (debugEnabled ? 33 : 6);

	/**
	 * Indexed by mapTileType in getFileExtension. It holds six entries.
	 */
	private static final String[] fileExtensions = { "png", "jpg", "png",
			"png", "png", "png" };

	/**
	 * Eight rows of four URLs. getImageBaseUrl reads the row of the current type, while
	 * buildTileUrl always reads row 6, and row 7 for the alternative URL.
	 */
	private final String[][] baseUrls = {
            { "http://unknown.domain/", "http://unknown.domain/",
                    "http://unknown.domain/", "http://unknown.domain/" },
            { "http://unknown.domain/",
                    "http://unknown.domain/",
                    "http://unknown.domain/",
                    "http://unknown.domain/" },
            { "http://unknown.domain/", "http://unknown.domain/",
                    "http://unknown.domain/", "http://unknown.domain/" },
            { "http://unknown.domain/", "http://unknown.domain/",
                    "http://unknown.domain/", "http://unknown.domain/" },
            { "http://unknown.domain/", "http://unknown.domain/",
                    "http://unknown.domain/", "http://unknown.domain/" },
            { "http://unknown.domain/",
                    "http://unknown.domain/",
                    "http://unknown.domain/",
                    "http://unknown.domain/" },
            { "http://unknown.domain/", "http://unknown.domain/",
                    "http://unknown.domain/", "http://unknown.domain/" },
            { "http://unknown.domain/", "http://unknown.domain/",
                    "http://unknown.domain/", "http://unknown.domain/" }

	};

	public MapTileType() {
	}

	public MapTileType(int type) {
		setMapTileType(type);
	}

	public int getMapTileType() {
		return mapTileType;
	}

	/**
	 * Returns true only when the stored type actually changes. An out-of-range type is logged and
	 * rejected, and setting the current type again returns false.
	 */
	public boolean setMapTileType(int type) {
		if (type < 0 || type >= tileTypeCount) {
			Log.e("NMapTileType",
					"*** setMapTileType: invalid type=" + type);
			return false;
		}

		if (type != mapTileType) {
			mapTileType = type;
			return true;
		}
		return false;
	}

	/**
	 * Replaces the whole row with the caller's array itself, and only when its first URL differs
	 * from the stored one, so later changes to that array show through. urls must be non-null with
	 * at least one entry, or urls[0] throws.
	 */
	public boolean setMapTileImageBaseUrl(int type, String[] urls) {
		if (type < 0 || type >= baseUrls.length) {
			Log.e("NMapTileType", "*** setMapTileImageBaseUrl: invalid type="
					+ type);
			return false;
		}

		if (urls[0].compareTo(baseUrls[type][0]) != 0) {
			baseUrls[type] = urls;
			return true;
		}
		return false;
	}

	public String getFileExtension() {
		return fileExtensions[mapTileType];
	}

	public String getImageBaseUrl(int index) {
		return baseUrls[mapTileType][index];
	}

	/**
	 * Returns false for any URL containing the domain string that fills every baseUrls entry at
	 * construction.
	 */
	public boolean isValidUrl(String url) {
        return !url.contains("http://unknown.domain/");
	}

	public boolean isUseAltUrl() {
		return useAltUrl;
	}

	public void setUseAltUrl(boolean useAltUrl) {
		this.useAltUrl = useAltUrl;
	}

	/**
	 * 교통 레이어 타일 URL에 사용할 레벨을 지정한다. 음수는 무시한다.
	 * 
	 * @param trafficLevel 교통 정보 레벨
	 */
	public void setTrafficLevel(int trafficLevel) {
		if (trafficLevel < 0) {
			return;
		}
		this.trafficLevel = trafficLevel;
	}

	/**
	 * 교통 정보 레벨 가져온다.
	 * 
	 * @return 교통 정보 레벨
	 */
	public int getTrafficLevel() {
		return trafficLevel;
	}

	/**
	 * 타일 URL을 생성한다.
	 *
	 * 타일 URL 양식(tileDebugEnabled):
	 * {domain}/{trafficLevel}/{format}/{zoom}/{tileX}/{tileY}/{baseLayer}/{overlayLayers}
	 *
	 * 타일 URL 양식(그 외):
	 * {domain}&x={tileX}&y={tileY}&level={zoom}&format={format}&baselayer={baseLayer}&overlayers={overlayLayers}
	 *
	 * @param tile {@link TileCoordinate} 객체
	 *            타일 URL을 생성할 때 필요한 타일 좌표 정보를 저장하고, 결과 URL을 멤버 변수에 저장한다.
	 * @param baseUrlIndex 베이스 URL 인덱스
	 * @return 타일 URL 생성 성공 여부
	 */
	public boolean buildTileUrl(TileCoordinate tile, int baseUrlIndex) {
		// Debug layout example: type 3 (format 0, base empty, overlay ol_tr_rt) with trafficLevel
		// 2, zoom 10, x 5 and y 7 gives {base}/2/0/10/5/7/empty/ol_tr_rt. Type 4 is refused.
		if (tileDebugEnabled) {
			if (mapTileType == 4) {
				return false;
			}
			
			String format = debugTileLayers[mapTileType].format;
			String baseLayer = debugTileLayers[mapTileType].baseLayer;
			String overlayLayers = debugTileLayers[mapTileType].overlayLayers;
			
			Formatter formatter = new Formatter();

			String baseUrl = baseUrls[6][baseUrlIndex];
			// The alternative row is used only when useAltUrl is set and the entry at this index
			// has been replaced by a URL that does not contain the initial domain string.
			if (useAltUrl) {
				String altUrl = baseUrls[7][baseUrlIndex];
                if (!altUrl.contains("http://unknown.domain/")) {
					baseUrl = altUrl;
				}
			}

			// The traffic level goes into the URL only for overlay sets that include ol_tr_rt;
			// other layers, and an unset level, send 0. With no overlays, the level segment is a
			// fixed 0 and the overlay segment is dropped, so type 1 gives
			// {base}/0/1/10/5/7/bl_st_bg.
			if (overlayLayers.length() > 0) {
                int trafficLevel = 0;
                if (this.trafficLevel > 0 && overlayLayers.contains("ol_tr_rt")) {
                    trafficLevel = this.trafficLevel;
                }

				formatter.format("%s/%d/%s/%d/%d/%d/%s/%s",
						baseUrl, trafficLevel, format,
						tile.zoom, tile.tileX, tile.tileY, baseLayer, overlayLayers);
			} else {
				formatter.format("%s/0/%s/%d/%d/%d/%s",
						baseUrl, format,
						tile.zoom, tile.tileX, tile.tileY, baseLayer);
			}
			tile.filePath = formatter.toString();
		} else {
			// Types 0 to 5 have empty tileLayers entries and are refused. From type 6 up, the
			// query-string layout is used; for example, type 8 gives
			// format=png&baselayer=default&overlayers=traffic.
			if (mapTileType < 6) {
				return false;
			}

			String format = tileLayers[mapTileType].format;
			String baseLayer = tileLayers[mapTileType].baseLayer;
			String overlayLayers = tileLayers[mapTileType].overlayLayers;

			Formatter formatter = new Formatter();
			formatter.format("%s&x=%d&y=%d&level=%d&format=%s&baselayer=%s&overlayers=%s",
					baseUrls[6][baseUrlIndex],
					tile.tileX, tile.tileY, tile.zoom, format, baseLayer, overlayLayers);
			tile.filePath = formatter.toString();
		}
		
		// True means tile.filePath now holds the new URL. On false it is left unchanged.
		return true;
	}

	/**
	 * One entry per tile type in debug mode, indexed by mapTileType. The format field is written
	 * into the path as it is.
	 */
	private static final TileTypeInfo[] debugTileLayers = {
			new TileTypeInfo("0", "bl_vc_bg", "ol_vc_an"),
			new TileTypeInfo("1", "bl_st_bg", ""),
			new TileTypeInfo("0", "empty", "ol_st_rd/ol_st_an"),
			new TileTypeInfo("0", "empty", "ol_tr_rt"),
			new TileTypeInfo("0", "empty", "ol_pn_rd"),
			new TileTypeInfo("0", "empty", "ol_bc_hb"),
			new TileTypeInfo("0", "bl_vc_bg", "ol_vc_an"),
			new TileTypeInfo("0", "bl_vc_bg", "ol_vc_an/ol_bc_hb"),
			new TileTypeInfo("0", "bl_vc_bg", "ol_tr_rt/ol_vc_an"),
			new TileTypeInfo("0", "bl_vc_bg", "ol_tr_rt/ol_vc_an/ol_bc_hb"),
			new TileTypeInfo("1", "bl_st_bg", ""),
			new TileTypeInfo("1", "bl_st_bg", "ol_bc_hb"),
			new TileTypeInfo("1", "bl_st_bg", "ol_tr_rt"),
			new TileTypeInfo("1", "bl_st_bg", "ol_tr_rt/ol_bc_hb"),
			new TileTypeInfo("1", "bl_st_bg", "ol_st_rd/ol_st_an"),
			new TileTypeInfo("1", "bl_st_bg", "ol_st_rd/ol_st_an/ol_bc_hb"),
			new TileTypeInfo("1", "bl_st_bg", "ol_st_rd/ol_tr_rt/ol_st_an"),
			new TileTypeInfo("1", "bl_st_bg", "ol_st_rd/ol_tr_rt/ol_st_an/ol_bc_hb"),
			new TileTypeInfo("0", "bl_vc_bg", "ol_vc_an/ol_lp_cn"),
			new TileTypeInfo("0", "bl_vc_bg", "ol_vc_an/ol_lp_cn/ol_bc_hb"),
			new TileTypeInfo("0", "bl_vc_bg", "ol_lp_cn/ol_tr_rt/ol_vc_an"),
			new TileTypeInfo("0", "bl_vc_bg", "ol_lp_cn/ol_tr_rt/ol_vc_an/ol_bc_hb"),
			new TileTypeInfo("1", "bl_st_bg", "ol_lp_cn"),
			new TileTypeInfo("1", "bl_st_bg", "ol_lp_cn/ol_bc_hb"),
			new TileTypeInfo("1", "bl_st_bg", "ol_lp_cn/ol_tr_rt"),
			new TileTypeInfo("1", "bl_st_bg", "ol_lp_cn/ol_tr_rt/ol_bc_hb"),
			new TileTypeInfo("1", "bl_st_bg", "ol_st_rd/ol_st_an/ol_lp_cn"),
			new TileTypeInfo("1", "bl_st_bg", "ol_st_rd/ol_st_an/ol_lp_cn/ol_bc_hb"),
			new TileTypeInfo("1", "bl_st_bg", "ol_st_rd/ol_lp_cn/ol_tr_rt/ol_st_an"),
			new TileTypeInfo("1", "bl_st_bg", "ol_st_rd/ol_lp_cn/ol_tr_rt/ol_st_an/ol_bc_hb"),
			new TileTypeInfo("0", "bl_vc_bg", "ol_vc_an/ol_id_b1"),
			new TileTypeInfo("1", "bl_st_bg", "ol_id_b1"),
			new TileTypeInfo("1", "bl_st_bg", "ol_st_rd/ol_st_an/ol_id_b1"),
	};

	/**
	 * Indexed by mapTileType when tile debugging is off. The first six entries are empty, and
	 * buildTileUrl never reads them.
	 */
	private static final TileTypeInfo[] tileLayers = {
			new TileTypeInfo("", "", ""),
			new TileTypeInfo("", "", ""),
			new TileTypeInfo("", "", ""),
			new TileTypeInfo("", "", ""),
			new TileTypeInfo("", "", ""),
			new TileTypeInfo("", "", ""),

			new TileTypeInfo("png", "default", ""),
			new TileTypeInfo("png", "default", "bicycle"),
			new TileTypeInfo("png", "default", "traffic"),
			new TileTypeInfo("png", "default", "bicycle,traffic"),

			new TileTypeInfo("jpeg", "satellite", ""),
			new TileTypeInfo("jpeg", "satellite", "bicycle"),
			new TileTypeInfo("jpeg", "satellite", "traffic"),
			new TileTypeInfo("jpeg", "satellite", "bicycle,traffic"),

			new TileTypeInfo("jpeg", "satellite", "anno_satellite"),
			new TileTypeInfo("jpeg", "satellite", "anno_satellite,bicycle"),
			new TileTypeInfo("jpeg", "satellite", "anno_satellite,traffic"),
			new TileTypeInfo("jpeg", "satellite", "anno_satellite,bicycle,traffic"),
	};

}
