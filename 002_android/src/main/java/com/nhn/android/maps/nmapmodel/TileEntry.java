/*
 * Plain holder; size is passed along with data as the length argument of the tile callback.
 */
package com.nhn.android.maps.nmapmodel;

import java.io.InputStream;

/**
 * A tile found in the local tile database: its image stream and the image length.
 */
public class TileEntry {
	public InputStream data;
	public int size;
}
