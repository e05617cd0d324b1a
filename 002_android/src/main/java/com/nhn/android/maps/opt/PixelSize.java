/*
 * Mutable public width and height; the no-argument constructor gives 0 by 0.
 */
package com.nhn.android.maps.opt;

/**
 * A width and height in pixels (also used for spans of other units, see
 * NMapProjection.getScreenBoundsSpan).
 */
public class PixelSize {
	public int width;
	public int height;

	public PixelSize() {
		this(0, 0);
	}

	public PixelSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Compares against raw values, so a caller can test for a size change without building a new
	 * PixelSize.
	 */
	public boolean isSameSize(int width, int height) {
		return this.width == width && this.height == height;
	}
}
