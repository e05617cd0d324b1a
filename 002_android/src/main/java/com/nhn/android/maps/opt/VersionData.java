/*
 * Holds tile-server settings: hosts, base paths, a last version and named path entries. prepare
 * turns them into per-host URL lists. isValid requires at least one host and a last version, and
 * pads the hosts to four. For each known entry name, prepare builds URLs from pathLegacy256 plus
 * the entry's suffix. It also sets a fixed real-time list and builds versioned lists for path256
 * and path512. Entries with a null or unknown name are skipped, and the URL lists stay null until
 * a prepare call sets them.
 */
package com.nhn.android.maps.opt;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class VersionData
{
  /**
   * isValid pads this list in place, so a prepare call changes it permanently.
   */
  public final ArrayList<String> hosts = new ArrayList(4);
  public String path256;
  public String path512;
  public String pathLegacy256;
  public String pathLegacy512;
  public String lastVersion;
  public final ArrayList<PathEntry> entries = new ArrayList(10);
  public ArrayList<String> vectorHbUrls;
  public ArrayList<String> overlayStHbUrls;
  public ArrayList<String> baseStBgUrls;
  public ArrayList<String> rtsUrls;
  public ArrayList<String> overlayBcHbUrls;
  public ArrayList<String> overlayPnRdUrls;
  public ArrayList<String> path256Urls;
  public ArrayList<String> path512Urls;

  /**
   * Returns false and builds nothing when validation fails; otherwise it returns true. A list
   * whose entry name is absent keeps its previous value.
   */
  public boolean prepare()
  {
    if (!isValid()) {
      return false;
    }
    int size = this.entries.size();
    for (int index = 0; index < size; index++) {
      PathEntry entry = this.entries.get(index);
      if (entry.name == null)
        continue;
      if (entry.name.equals("bl_vc_hb"))
        this.vectorHbUrls = buildTileUrls(entry, this.pathLegacy256);
      else if (entry.name.equals("ol_st_hb"))
        this.overlayStHbUrls = buildTileUrls(entry, this.pathLegacy256);
      else if (entry.name.equals("bl_st_bg"))
        this.baseStBgUrls = buildTileUrls(entry, this.pathLegacy256);
      else if (entry.name.equals("ol_bc_hb"))
        this.overlayBcHbUrls = buildTileUrls(entry, this.pathLegacy256);
      else {
        if (!entry.name.equals("ol_pn_rd")) continue;
        this.overlayPnRdUrls = buildTileUrls(entry, this.pathLegacy256);
      }
    }

    this.rtsUrls = buildRtsUrls();

    this.path256Urls = buildUrls(this.path256);
    this.path512Urls = buildUrls(this.path512);

    return true;
  }

  /**
   * Makes one URL per host from the scheme, host, base path, a slash and lastVersion; four hosts
   * give four URLs.
   */
  private ArrayList<String> buildUrls(String basePath)
  {
    ArrayList urls = new ArrayList(this.hosts.size());
    for (int i = 0; i < this.hosts.size(); i++) {
      String host = this.hosts.get(i);
      StringBuilder builder = new StringBuilder();
      builder.append("http://").append(host).append(basePath).append("/").append(this.lastVersion);
      urls.add(builder.toString());
    }
    return urls;
  }

  /**
   * Like buildUrls but with the entry's suffix and a trailing slash, and no version.
   */
  private ArrayList<String> buildTileUrls(PathEntry entry, String basePath) {
    ArrayList urls = new ArrayList(this.hosts.size());
    for (int i = 0; i < this.hosts.size(); i++) {
      String host = this.hosts.get(i);
      StringBuilder builder = new StringBuilder();
      builder.append("http://").append(host).append(basePath).append(entry.pathSuffix).append("/");
      urls.add(builder.toString());
    }
    return urls;
  }

  /**
   * A fixed list of four URLs, independent of the host list.
   */
  private ArrayList<String> buildRtsUrls() {
    ArrayList urls = new ArrayList(this.hosts.size());
    urls.add("http://rts1.tileserver.example/rts/wmts/");
    urls.add("http://rts2.tileserver.example/rts/wmts/");
    urls.add("http://rts3.tileserver.example/rts/wmts/");
    urls.add("http://rts4.tileserver.example/rts/wmts/");
    return urls;
  }

  /**
   * Missing path fields are only logged and do not fail validation.
   */
  private boolean isValid() {
    if ((this.hosts.size() < 1) || (TextUtils.isEmpty(this.lastVersion))) {
      Log.e("NMapVersionData", "hosts=" + this.hosts + "lastVersion=" + this.lastVersion);
      return false;
    }if ((TextUtils.isEmpty(this.path256)) || (TextUtils.isEmpty(this.path512)) || (TextUtils.isEmpty(this.pathLegacy256))) {
      Log.e("NMapVersionData", "path256=" + this.path256 + ", path512=" + this.path512 + "pathLegacy256=" + this.pathLegacy256 + ", pathLegacy512=" + this.pathLegacy512);
    }if (this.hosts.size() < 4) {
      // Pad the host list to four entries by repeating the first host.
      while (this.hosts.size() < 4) {
        // Hosts A and B become A, B, A, A.
        this.hosts.add(this.hosts.get(0));
      }
    }
    return true;
  }

  /**
   * Only name and pathSuffix are read here.
   */
  public static class PathEntry
  {
    public String name;
    public String baseValue;
    public String altValue;
    public String legacyValue;
    public String pathSuffix;
  }
}
