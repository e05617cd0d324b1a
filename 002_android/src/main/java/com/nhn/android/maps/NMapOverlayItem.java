/*
 * Holds one map marker: its position, kept as a geographic point, an internal UTM-K point or both,
 * with lazy conversion between them through MapProjection, plus title, snippet, head and tail
 * text, marker and info-layer drawables, and anchor ratios. Setting a position clears the other
 * form and recomputes visibility, so the item is VISIBLE only while it has some position. Screen
 * rectangles for the marker and the info layer are written into two reused Rect fields, so each
 * call to the bounds helpers overwrites the previous result. The static helpers place a drawable's
 * bounds around its anchor and map a three-bit item state onto Android drawable state sets.
 */
package com.nhn.android.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.opt.MapProjection;

public class NMapOverlayItem {
	
	/**
	 * Geographic position; it may be null while only mUtmk is set, and getPoint then fills it on
	 * demand.
	 */
	protected NGeoPoint mPoint;
	

	protected String mTitle;
	protected String mSnippet;

	private String tailText;
	private String headText;
	protected Drawable mMarker;

	/** 마커 보여주기 여부 */
	protected int mVisibility;
	
	/** 인포레이어 **/
	protected Drawable mInfoLayer;
	
	/** utmk coordinates */
	protected NGPoint mUtmk;
	
	/**
	 * InfoLayer 화면 상의 영역을 저장하기 위한 변수
	 */
	private Rect infoLayerBounds = new Rect();
	
	/**
	 * 마커의 화면 상의 영역을 저장하기 위한 변수
	 */
	private Rect boundsInScreen = new Rect();
	
	/**
	 * Extra shift that getInfoLayerBoundsInScreen applies to both the info layer rectangle and the
	 * caller's point; null means no shift.
	 */
	private Point infoLayerOffset;

	/** 인포레이어 보여주기 여부 */
	private int infoLayerVisibility;
	
	/**
	 * Anchor position as fractions of the marker size; both stay 0 until setAnchorRatio is called,
	 * because the constructors do not set them.
	 */
	private float anchorXRatio; 
	private float anchorYRatio;
	
	/**
	 * 컴포넌트가 보이지 않아야 함.
	 */
    public static final int GONE = 8;
    /**
     * 컴포넌트가 가려져서 보이지 않아야 함.
     */
    public static final int INVISIBLE = 4;
    /**
     * 컴포넌트가 보여야 함.
     */
    public static final int VISIBLE = 0;


	/**
	 * Clears the fields first, then stores the geographic position; mUtmk stays null until
	 * getPointInUtmk converts it. A null geoPoint leaves the item GONE.
	 */
	public NMapOverlayItem(NGeoPoint geoPoint, String title, String snippet, Drawable marker) {
		reset();
		mPoint = geoPoint;
		mTitle = title;
		mSnippet = snippet;
		
		mMarker = marker;
		
		updateVisibility();
	}

	/**
	 * Same as the geographic constructor but keeps the UTM-K point; mPoint stays null until
	 * getPoint converts it.
	 */
	public NMapOverlayItem(NGPoint point, String title, String snippet, Drawable marker) {
		reset();
		
		mTitle = title;
		mSnippet = snippet;
		
		mMarker = marker;
		
		mUtmk = point;
		
		updateVisibility();
	}	
	
	/**
	 * Nulls the fields the constructors set and hides the info layer; mInfoLayer, infoLayerOffset
	 * and the anchor ratios keep their current values.
	 */
	private void reset() {
		mPoint = null;
		mTitle = null;
		mSnippet = null;
		
		mMarker = null;
		
		tailText = null;
		headText = null;
		
		mUtmk = null;
		
		infoLayerVisibility = GONE;
	}
	
	
	
	/**
	 * VISIBLE if either coordinate form is present, otherwise GONE; any value given to
	 * setVisibility is replaced.
	 */
	private void updateVisibility() {
		
		if (this.mPoint != null || this.mUtmk != null) {
			this.mVisibility = VISIBLE;
		}
		else {
			this.mVisibility = GONE;
		}
	}
	
	/**
	 * 보여주기 여부 상태
	 * 
	 * @return View.VISIBLE,View.GONE,View.INVISIBLE
	 */
	public int getVisibility() {
		return this.mVisibility;
	}
	
	/**
	 * 보여주기 여부상태 설정 
	 * 
	 * @param mode View.VISIBLE,View.GONE,View.INVISIBLE
	 */
	public void setVisibility(int mode) {
		// Stores mode without checking it; the next setPoint call replaces it through
		// updateVisibility.
		this.mVisibility = mode;
	}
	
	/**
	 * Copies bounds, shifts the copy by p and returns the shared boundsInScreen field, which the
	 * next call overwrites. Example: bounds (-10,-29,10,1) with p (100,200) gives
	 * (90,171,110,201). A null bounds returns null and keeps the stored rectangle.
	 */
	protected Rect setBoundsInScreen(Rect bounds, Point p) {
		if (bounds == null)
			return null;
		
		boundsInScreen.set(bounds);
		boundsInScreen.offset(p.x, p.y);
		
		return boundsInScreen;
	}

	public Rect getBoundsInScreen() {
		return boundsInScreen;
	}
	
	/**
	 * Fills the rectangle last stored by setBoundsInScreen with half-transparent black (alpha
	 * 0x7F).
	 */
	protected void drawBounds(Canvas canvas) {
		Rect bounds = boundsInScreen;
		
		Paint paint = new Paint();
		paint.setColor(0x7F000000);
		canvas.drawRect(bounds, paint);
	}
		
	public void setMarker(Drawable marker) {
		this.mMarker = marker;
	}
	
	/**
	 * Applies stateBitset to the marker's drawable state before returning it; stateBitset must be
	 * 0 to 7, see setState.
	 */
	public Drawable getMarker(int stateBitset) {
		if (mMarker != null) {
			setState(mMarker, stateBitset);
		}
		
		return mMarker;
	}
	
	public void clearMarker() {
		mMarker = null;
	}
	
	/**
	 * 마커
	 * 
	 * @return the mMarker
	 */
	public Drawable getMarker() {
		return mMarker;
	}
	
	/**
	 * 인포메이션 레이어 설정 
	 * 
	 * @param mInfoLayer the mInfoLayer to set
	 */
	public void setInfoLayer(Drawable mInfoLayer) {
		this.mInfoLayer = mInfoLayer;
	}
	
	/**
	 * 인포메이션 레이어 
	 * 
	 * @return the mInfoLayer
	 */
	public Drawable getInfoLayer() {
		return mInfoLayer;
	}
	
	public void setInfoLayerOffset(Point p) {
		infoLayerOffset = p;
	}

	/**
	 * Shifts bounds by p and then by infoLayerOffset when set, and returns the shared
	 * infoLayerBounds field. p itself is moved by the same offset, so the caller ends up with the
	 * info layer's anchor point; for example p (100,200) with offset (0,-40) becomes (100,160). A
	 * null bounds returns null and leaves p unchanged.
	 */
	protected Rect getInfoLayerBoundsInScreen(Rect bounds, Point p) {
		if (bounds == null)
			return null;
		
		Rect rect = infoLayerBounds;
		rect.set(bounds);
		rect.offset(p.x, p.y);
		
		if (infoLayerOffset != null) {
			rect.offset(infoLayerOffset.x, infoLayerOffset.y);
			p.x += infoLayerOffset.x;
			p.y += infoLayerOffset.y;
		}

		return rect;
	}
	
    protected int getInfoLayerVisibility() {
        return infoLayerVisibility;
    }
    
    protected void setInfoLayerVisibility(int visibility) {
        this.infoLayerVisibility = visibility;
    }
	
	/**
	 * 지도 좌표
	 * 
	 * @param geoPoint 지도 좌표
	 */
	public void setPoint(NGeoPoint geoPoint) {
		// Drops the UTM-K form so getPointInUtmk recomputes it from the new point instead of
		// returning an old one.
		this.mPoint = geoPoint;
		this.mUtmk = null;
		
		updateVisibility();
	}

	public void setPoint(NGPoint point) {
		// Drops the geographic form so getPoint recomputes it from the new point.
		mPoint = null;
		this.mUtmk = point;
		
		updateVisibility();
	}
	
	/**
	 * 지도 좌표
	 * 
	 * @return 지도좌표(NGeoPoint)
	 */
	public NGeoPoint getPoint() {
		
		// Converts lazily and caches the result in mPoint; returns null when neither form is set.
		if (mPoint == null && mUtmk != null) {
			mPoint = MapProjection.pointToGeo(mUtmk);
		}
		
		return mPoint;
	}
	
	/**
	 * 내부 좌표
	 * 
	 * @return 내부 좌표(NGPoint)
	 */
	public NGPoint getPointInUtmk() {
		
		// Converts lazily and caches the result in mUtmk; returns null when neither form is set.
		if (mUtmk == null && mPoint != null) {
			mUtmk = MapProjection.geoToPoint(mPoint);
		}
				
	    return mUtmk;
	}
	
	
	/**
	 * 설명
	 * 
	 * @param mSnippet 설명
	 */
	public void setSnippet(String mSnippet) {
		this.mSnippet = mSnippet;
	}

	/**
	 * 설명
	 * 
	 * @return 설명
	 */
	public String getSnippet() {
		return mSnippet;
	}

	/**
	 * @param mTitle the mTitle to set
	 */
	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	/**
	 * @return the mTitle
	 */
	public String getTitle() {
		return mTitle;
	}
	
	public boolean isTitleEmpty() {
		return mTitle == null || mTitle.length() == 0;
	}
	
	public void setTailText(String tail) {
		tailText = tail;
	}

	public String getTailText() {
		return tailText;
	}

	public void setHeadText(String head) {
		headText = head;
	}
	
	public String getHeadText() {
		return headText;
	}

	@Override
	
	public String toString() {
		StringBuilder buf = new StringBuilder();
		// Formats the position as longitude,latitude, each narrowed to float; the item needs a
		// position here, because getPoint's result is dereferenced.
		buf.append((float) getPoint().getLongitude());
		buf.append(",");
		buf.append((float) getPoint().getLatitude());
		
		return buf.toString();
	}
	
	/**
	 * Puts the origin at the middle of the top edge. Width 21 gives left -10, because Java integer
	 * division truncates toward zero, and right 11.
	 */
	public static Drawable boundCenterTop(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		int left = -width / 2;
		int top = 0;
		int right = width + left;
		int bottom = height + top;
		
		marker.setBounds(left, top, right, bottom);
		return marker;
	}

	/**
	 * Puts the origin at the middle of the bottom edge, with the bottom one pixel below it: height
	 * 30 gives top -29 and bottom 1.
	 */
	public static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		int left = -width / 2;
		int bottom = 1;
		int top = bottom - height;
		int right = width + left;
		
		marker.setBounds(left, top, right, bottom);
		return marker;
	}

	/**
	 * Centers the drawable on the origin; height 31 gives top -15 and bottom 16.
	 */
	public static Drawable boundCenter(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int left = -width / 2;
		int right = width + left;
		
		int height = marker.getIntrinsicHeight();
		int top = -height / 2;
		int bottom = height + top;
		
		marker.setBounds(left, top, right, bottom);
		return marker;
	}

	/**
	 * Bit values of stateBitset; they also index stateSets, whose rows cover all eight
	 * combinations.
	 */
	public static final int ITEM_STATE_FOCUSED_MASK = 4;
	public static final int ITEM_STATE_SELECTED_MASK = 2;
	public static final int ITEM_STATE_PRESSED_MASK = 1;

	/**
	 * Row i lists focused, selected and pressed, each positive when its bit is set in i and
	 * negated (state off) otherwise; for example row 6 is focused and selected but not pressed.
	 */
	private static final int[][] stateSets = { 
		{ -android.R.attr.state_focused, -android.R.attr.state_selected, -android.R.attr.state_pressed }, 
		{ -android.R.attr.state_focused, -android.R.attr.state_selected, android.R.attr.state_pressed }, 
		{ -android.R.attr.state_focused, android.R.attr.state_selected, -android.R.attr.state_pressed },
		{ -android.R.attr.state_focused, android.R.attr.state_selected, android.R.attr.state_pressed }, 
		{ android.R.attr.state_focused, -android.R.attr.state_selected, -android.R.attr.state_pressed }, 
		{ android.R.attr.state_focused, -android.R.attr.state_selected, android.R.attr.state_pressed },
		{ android.R.attr.state_focused, android.R.attr.state_selected, -android.R.attr.state_pressed }, 
		{ android.R.attr.state_focused, android.R.attr.state_selected, android.R.attr.state_pressed }, 
	};
	
	/**
	 * stateBitset is used directly as the row index, so only 0 to 7 are valid.
	 */
	public static void setState(Drawable marker, int stateBitset) {
		marker.setState(stateSets[stateBitset]);
	}
	
	/**
	 * True when the focused bit (4) is set, whatever the other bits are.
	 */
	public static boolean isFocusedState(int stateBitset) {
		if ((stateBitset & NMapOverlayItem.ITEM_STATE_FOCUSED_MASK) != 0) {
			return true;
		}
		
		return false;
	}
	
	public static boolean isSelectedState(int stateBitset) {
		if ((stateBitset & NMapOverlayItem.ITEM_STATE_SELECTED_MASK) != 0) {
			return true;
		}
		
		return false;
	}
	
	public static boolean isPressedState(int stateBitset) {
		if ((stateBitset & NMapOverlayItem.ITEM_STATE_PRESSED_MASK) != 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Both values are stored as given, without range checks.
	 */
	public void setAnchorRatio(float xRatio, float yRatio) {
		this.anchorXRatio = xRatio;
		this.anchorYRatio = yRatio;
	}
	
	public float getAnchorXRatio() {
		return this.anchorXRatio; 
	}
	
	public float getAnchorYRatio(){
		return this.anchorYRatio;
	}

}
