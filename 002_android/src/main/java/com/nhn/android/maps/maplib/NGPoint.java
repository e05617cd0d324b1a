/*
 * Holds a mutable integer x/y pair that can be passed through a Parcel: writeToParcel writes px
 * then py, and CREATOR reads them back in that same order.
 */
package com.nhn.android.maps.maplib;

import android.os.Parcel;
import android.os.Parcelable;

public class NGPoint implements Parcelable {
	/** This is the x coordinate (horizontal) */
	public int px;
	/** This is the y coordinate (vertical) */
	public int py;

	public static final Parcelable.Creator<NGPoint> CREATOR = new Parcelable.Creator<NGPoint>() {
		@Override
		public NGPoint createFromParcel(Parcel in) {
			NGPoint g = new NGPoint();
			g.px = in.readInt();
			g.py = in.readInt();
			return g;
		}

		@Override
		public NGPoint[] newArray(int size) {
			// A negative size gives null instead of throwing NegativeArraySizeException.
			return size < 0 ? null : new NGPoint[size];
		}
	};

	// constructor
	public NGPoint() {
		this.px = 0;
		this.py = 0;
	}

	// constructor
	public NGPoint(int px, int py) {
		this.px = px;
		this.py = py;
	}

	public NGPoint copy() {
		return new NGPoint(this.px, this.py);
	}

	public void set(int px, int py) {
		this.px = px;
		this.py = py;
	}

	/**
	 * Formats the point as "px,py" with no space, so (10, -3) prints "10,-3".
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append(px);
		buf.append(",");
		buf.append(py);

		return buf.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeInt(this.px);
		dest.writeInt(this.py);
	}

}
