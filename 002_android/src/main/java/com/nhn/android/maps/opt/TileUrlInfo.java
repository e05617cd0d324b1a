/*
 * VersionDataRequest fills the reply-named URL fields and calls assignVersionUrls. The newTileURL
 * path fills the second group and calls assignTileUrls. Both routes end in the same eight slot
 * fields, which are the only fields MapDataProvider reads.
 */
package com.nhn.android.maps.opt;

import com.nhn.android.maps.nmapmodel.NMapError;

import java.util.ArrayList;

/**
 * Tile server URLs from a version reply, posted to the UI handler. Each URL list is one
 * comma-joined string, the form NMapController.setMapVersionUrl and setMapVersionMerged split.
 */
public class TileUrlInfo {
	/**
	 * Starts null, and nothing in this class sets it.
	 */
	public NMapError errInfo;
	/**
	 * Starts non-null, so the parsers can write into it directly.
	 */
	public Urls urls = new Urls();

	/**
	 * Joins the list with commas. A null list gives null, which the controller leaves unapplied.
	 */
	public static String convertUrls(ArrayList<String> urlList) {
		if (urlList == null) {
			return null;
		}
		StringBuilder joined = new StringBuilder();
		// Example: the list [a, b, c] gives "a,b,c". An empty list gives an empty string rather
		// than null.
		for (int i = 0; i < urlList.size(); i++) {
			if (i > 0) {
				joined.append(",");
			}
			joined.append(urlList.get(i));
		}
		return joined.toString();
	}

	/**
	 * The parsers fill the lists under the reply's names. MapDataProvider.applyMapVersion reads the
	 * slot fields: mergedVersion (tile type slot 6, the default URL scheme), mergedVersionHD (slot
	 * 7), and tileUrl, satelliteBaseSlot, satelliteOverlaySlot, trafficSlot, satelliteUrl, bicycleSlot in the
	 * order of setMapVersionUrl, that is slots 0 to 5 of the legacy scheme: 0 vector base, 1
	 * satellite base, 2 satellite road and label overlay, 3 traffic, 4 panorama road, 5 bicycle
	 * (MapTileType.debugTileLayers rows 0 to 5).
	 */
	public static class Urls {
		// from the version reply (VersionDataRequest)
		public String vectorHbUrls;
		public String overlayStHbUrls;
		public String baseStBgUrls;
		public String rtsUrls;
		public String overlayBcHbUrls;
		public String overlayPnRdUrls;
		public String path256Urls;
		public String path512Urls;

		// from the newTileURL lists (TileUrlXmlParser); satelliteUrl is shared with the slot fields
		public String vectorUrl;
		public String overlayUrl;
		public String trafficUrl;
		public String bicycleUrl;
		public String panoramaUrl;
		public String extraUrl;

		// read by MapDataProvider.applyMapVersion
		public String mergedVersion;
		public String mergedVersionHD;
		public String tileUrl;
		public String satelliteBaseSlot;
		public String satelliteOverlaySlot;
		public String trafficSlot;
		public String satelliteUrl;
		public String bicycleSlot;

		/**
		 * Fills the slot fields from the version reply's lists: path_256 and path_512 to slots 6
		 * and 7, and each legacy layer to the slot that serves it.
		 */
		public void assignVersionUrls() {
			// Both assign methods write the same slot fields, so on one Urls object the method
			// that runs last decides their values.
			mergedVersion = path256Urls;
			mergedVersionHD = path512Urls;
			tileUrl = vectorHbUrls;
			satelliteBaseSlot = baseStBgUrls;
			satelliteOverlaySlot = overlayStHbUrls;
			trafficSlot = rtsUrls;
			// satelliteUrl is slot 4, the panorama road layer, whatever its name says, so it takes
			// the panorama road list.
			satelliteUrl = overlayPnRdUrls;
			bicycleSlot = overlayBcHbUrls;
		}

		/**
		 * Fills the slot fields from the newTileURL lists. The satellite list moves from
		 * satelliteUrl to slot 1, and satelliteUrl (slot 4) then takes the panorama list. The
		 * reply has no HD list, so slot 7 is left unset.
		 */
		public void assignTileUrls() {
			// Order matters. satelliteUrl must be copied to slot 1 before it is overwritten with
			// the panorama list below, or the satellite list is lost.
			satelliteBaseSlot = satelliteUrl;
			mergedVersion = extraUrl;
			tileUrl = vectorUrl;
			satelliteOverlaySlot = overlayUrl;
			trafficSlot = trafficUrl;
			// From here on satelliteUrl holds the panorama list, not the satellite list the parser
			// stored.
			satelliteUrl = panoramaUrl;
			bicycleSlot = bicycleUrl;
		}
	}
}
