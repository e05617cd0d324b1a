/*
 * Holds a tile-server version response and turns it into lists of base URLs. The parser fills
 * hosts, the paths, lastVersion and layers. resolveUrls() then validates them, pads hosts to four
 * entries and builds one URL per host for each known layer name and for the 256 and 512 paths,
 * plus a fixed RTS list. The URL lists stay null until resolveUrls() succeeds.
 */
package com.nhn.android.maps.nmapdata;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class VersionData {
	
	public final ArrayList<String> hosts = new ArrayList<String>(4);
	
	public String path256;
	
	public String path512;
	
	public String pathLegacy256;
	
	public String pathLegacy512;
	
	public String lastVersion;
	
	/**
	 * Filled in document order; the parser writes each child value into the last entry.
	 */
	public final ArrayList<LayerInfo> layers = new ArrayList<LayerInfo>(10);
	
	public static class LayerInfo {

		public String name;
		
		public String description;
		
		public String baseLayer;
		
		public String format;
		
		public String legacyPath;
	}
	
	public ArrayList<String> blVcHbUrls;
	
	public ArrayList<String> olStHbUrls;
	
	public ArrayList<String> blStBgUrls;

	public ArrayList<String> rtsUrls;
	
	public ArrayList<String> olBcHbUrls;
	
	public ArrayList<String> olPnRdUrls;

	public ArrayList<String> path256Urls;
	
	public ArrayList<String> path512Urls;
	
	/**
	 * Returns false and builds nothing when validate() fails. Layers with a null or unrecognized
	 * name are skipped, so their list fields stay null. Every legacy list is built from
	 * pathLegacy256.
	 */
	public boolean resolveUrls() {
		
		if (!validate()) {
			return false;
		}
		
		for (int i=0; i<layers.size(); ++i) {
			
			LayerInfo layer = layers.get(i);
			
			if (layer.name == null) {
				continue;
			}
				
			if (layer.name.equals("bl_vc_hb")) {
				blVcHbUrls = buildLegacyUrls(layer, pathLegacy256);
			} else if (layer.name.equals("ol_st_hb")) {
				olStHbUrls = buildLegacyUrls(layer, pathLegacy256);
			} else if (layer.name.equals("bl_st_bg")) {
				blStBgUrls = buildLegacyUrls(layer, pathLegacy256);
			} else if (layer.name.equals("ol_bc_hb")) {
				olBcHbUrls = buildLegacyUrls(layer, pathLegacy256);
			} else if (layer.name.equals("ol_pn_rd")) {
				olPnRdUrls = buildLegacyUrls(layer, pathLegacy256);
			}
		}
		
		rtsUrls = buildRtsUrls();
		
		path256Urls = buildUrls(path256);
		path512Urls = buildUrls(path512);
				
		return true;
	}

	private ArrayList<String> buildUrls(String path) {

		ArrayList<String> urls = new ArrayList<String>(hosts.size());
		
		for (int hostIndex=0; hostIndex<hosts.size(); ++hostIndex) {
			
			String h = hosts.get(hostIndex);
			
			StringBuilder urlbuf = new StringBuilder();

			urlbuf.append("http://").append(h)
				.append(path)
				.append("/").append(lastVersion); 
			
			urls.add(urlbuf.toString());
		}
		
		return urls;
	}
	
	private ArrayList<String> buildLegacyUrls(LayerInfo layer, String btilePath) {		
		
		ArrayList<String> urls = new ArrayList<String>(hosts.size());
		
		for (int hostIndex=0; hostIndex<hosts.size(); ++hostIndex) {
			
			String h = hosts.get(hostIndex);
			
			StringBuilder urlbuf = new StringBuilder();
			// Joins the host, the legacy base path and the layer path, adds a trailing slash and
			// no version.
			urlbuf.append("http://").append(h)
				.append(btilePath).append(layer.legacyPath).append("/"); 
			
			urls.add(urlbuf.toString());
		}
		
		return urls;
	}
	
	private ArrayList<String> buildRtsUrls() {
		
		// Four fixed entries, independent of hosts.
		ArrayList<String> rtsUrls = new ArrayList<String>(hosts.size());
		rtsUrls.add("http://rts1.maps.example/rts/wmts/");
		rtsUrls.add("http://rts2.maps.example/rts/wmts/");
		rtsUrls.add("http://rts3.maps.example/rts/wmts/");
		rtsUrls.add("http://rts4.maps.example/rts/wmts/");
		
		return rtsUrls;
	}

	/**
	 * Only a missing host or lastVersion makes this fail; empty paths are just logged.
	 */
	private boolean validate() {
		
		if (hosts.size() < 1  
				|| TextUtils.isEmpty(lastVersion)) {
			Log.e("NMapVersionData", "hosts="+hosts + "lastVersion="+lastVersion);
			return false;
		}
		
		if (TextUtils.isEmpty(path256) 
				|| TextUtils.isEmpty(path512) 
				|| TextUtils.isEmpty(pathLegacy256)) 
		{
			Log.e("NMapVersionData", "path256="+path256 +", path512="+path512
					+"pathLegacy256="+pathLegacy256
					+", pathLegacy512="+this.pathLegacy512);
		}
		
		// repeat the first host until there are at least four
		if (hosts.size() < 4) {
			while (hosts.size() < 4) {
				// For example, hosts [a, b] become [a, b, a, a]. This changes hosts itself, and a
				// second call adds nothing.
				hosts.add(hosts.get(0));
			}
		}
				
		return true;
	}

}
