package com.nhn.android.maps;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * 지도에 오버레이 아이템을 표시하기 위한 기본 클래스이다.
 */
public abstract class NMapOverlay {

	/** Z 순서가 가장 낮은 값이다. */
	public static final int Z_POSITION_LOWEST = 1000;

	/** Z 순서가 낮은 값이다. */
	public static final int Z_POSITION_LOW = 2000;

	/** Z 순서가 낮은 값이다. */
	public static final int Z_POSITION_LOWER = 3000;

	/** Z 순서가 중간 값이다. */
	public static final int Z_POSITION_MEDIUM = 5000;

	/**
	 * Z 순서가 높은 값이다. 오버레이의 기본 Z 순서이다.
	 */
	public static final int Z_POSITION_HIGH = 7000;

	/** Z 순서가 높은 값이다. */
	public static final int Z_POSITION_HIGHER = 8000;

	/** Z 순서가 가장 높은 값이다. */
	public static final int Z_POSITION_HIGHEST = 9000;

	/** Z 순서 기본 값이다. */
	private int zPosition = Z_POSITION_HIGH;
	
	/**
	 * Shadow shear: each point moves horizontally by -0.9 times its already scaled vertical offset
	 * from the anchor.
	 */
	protected static final float SHADOW_X_SKEW = -0.9f;
	
	/**
	 * Shadows are drawn at half height. Example: a point 20 px above the anchor is first scaled to
	 * 10 px above it, then sheared 9 px to the right.
	 */
	protected static final float SHADOW_Y_SCALE = 0.5f;

	protected boolean mHasPathData;
	
	/** 지도 화면 Snapshot 기능 관련 설정 값 */
	protected boolean mIsDrawingOnSanpshot;
	protected boolean mIsDrawnOnSnapshot;
	protected boolean mIsPersistent = false;

	private boolean hidden;
	
	/**
     * Z 순서 값을 반환한다.
     */
    public int getZPosition() {
        return zPosition;
    }

    /**
     * Z 순서 값을 설정한다.
     */
    public void setZPosition(int zPosition) {
        this.zPosition = zPosition;
    }

	/**
	 * Path 정보가 있는지 확인합니다.
	 */
	public boolean hasPathData() {
		return mHasPathData;
	}
	
	/**
	 * @return the mIsDrawnOnSnapshot
	 */
	public boolean isDrawnOnSnapshot() {
		return mIsDrawnOnSnapshot;
	}

	/**
	 * Snapshot 지도 이미지에 Overlay를 그려줄것인지 정의한다. Map View가 랜더링 되고 있지 않을때(ex> 센서 처리)
	 * Snapshot 지도 이미지에 오버레이를 그릴지 정의한다
	 */
	public boolean isDrawingOnSnapshot() {
		return mIsDrawingOnSanpshot;
	}

	/**
	 * Snapshot 지도 이미지에 Overlay를 그려줄것인지 정의한다. Map View가 랜더링 되고 있지 않을때(ex> 센서 처리)
	 * Snapshot 지도 이미지에 오버레이를 그릴지 정의한다
	 */
	public void setDrawingOnSnapshot(boolean isDrawingOnSnapshot) {
		this.mIsDrawingOnSanpshot = isDrawingOnSnapshot;
	}

	/**
	 * 현재 Canvas 에 그려진 지도 이미지가 유지되어야 할때 설정한다 주의) 지도 Zoom in, Zoom out 이벤트 발생시 문제 발생 가능성
	 * 있음
	 */
	public boolean isPersistent() {
		return mIsPersistent;
	}

	/**
	 * 현재 Canvas 에 그려진 지도 이미지가 유지되어야 할때 설정한다 주의) 지도 Zoom in, Zoom out 이벤트 발생시 문제 발생 가능성
	 * 있음
	 */
	public void setPersistent(boolean isPersistent) {
		this.mIsPersistent = isPersistent;
	}
	
	/**
	 * @return 이 오버레이를 보이지 않게 설정하면 true, 화면에 보이게 설정하면 false를 반환한다.
	 */
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * 이 오버레이를 보이지 않게 설정할 수도 있다.
	 * 
	 * @param hidden
	 *            이 오버레이를 보이지 않게 설정하려면 true, 화면에 보이게 설정하려면 false.
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	/**
	 * 지도 화면이 그려질 때 호출된다.
	 * 
	 * @param canvas
	 *            지도 화면이 그려지는 Canvas 객체
	 * @param mapView
	 *            지도 화면 뷰
	 * @param shadow
	 *            화면에 그림자가 그려지는 경우 true.
	 */
	public void draw(Canvas canvas, NMapView mapView, boolean shadow) {
		// 하위 클래스에서 구현합니다.
	}

	/**
	 * 오버레이 아이템 중 포커스된 아이템을 그려준다.
	 * 
	 * @param canvas
	 *            지도 화면이 그려지는 Canvas 객체
	 * @param mapView
	 *            지도 화면 뷰
	 * @param shadow
	 *            화면에 그림자가 그려지는 경우 true.
	 */
	public void drawFocusedItem(Canvas canvas, NMapView mapView, boolean shadow) {

	}

	/**
	 * 지도 화면이 그려질 때 호출된다.
	 * 
	 * @param canvas
	 *            지도 화면이 그려지는 Canvas 객체.
	 * @param mapView
	 *            지도 화면 뷰.
	 * @param shadow
	 *            화면에 그림자가 그려지는 경우 true.
	 * 
	 * @return 더 이상 오버레이를 그리지 않으려면 true.
	 */
	public boolean draw(Canvas canvas, NMapView mapView, boolean shadow, long when) {

		// By default this delegates to the three-argument draw and returns false, so drawing
		// continues.
		draw(canvas, mapView, shadow);
		return false;
	}

	/**
	 * 사용자에 의하여 키가 눌려졌을 때 호출된다. 예를 들어 Button, DPAD_LEFT, DPAD_RIGHT 등의 Key Code가 전달될 수
	 * 있다.
	 * 
	 * @param keyCode
	 *            {@link android.view.KeyEvent}에 표시된 키 코드
	 * @param event
	 *            {@link android.view.KeyEvent#KEYCODE_UNKNOWN}을 포함한 키 이벤트
	 * @param mapView
	 *            지도 화면 뷰.
	 * 
	 * @return 더 이상 이벤트를 처리하지 않는다면 true.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event, NMapView mapView) {
		return false;
	}

	/**
	 * 사용자에 의하여 키에서 손이 떨어졌을 때 호출된다.
	 * 
	 * @param keyCode
	 *            {@link android.view.KeyEvent}에 표시된 키 코드.
	 * @param event
	 *            {@link android.view.KeyEvent#KEYCODE_UNKNOWN}을 포함한 키 이벤트.
	 * @param mapView
	 *            표시되는 지도 화면 뷰.
	 * 
	 * @return 더 이상 이벤트를 처리하지 않는다면 true.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event, NMapView mapView) {
		return false;
	}

	/**
	 * 사용자의 터치가 해제되는 시점에서 호출됩니다.
	 * 
	 * @param x
	 *            x축 좌표
	 * @param y
	 *            y축 좌표
	 * @param mapView
	 *            지도 화면 뷰.
	 * 
	 * @return 더 이상 이벤트를 처리하지 않는다면 true.
	 */
	public boolean onTap(int x, int y, NMapView mapView) {
		return false;
	}

	/**
	 * 모션 이벤트가 발생할 때 호출된다.
	 * 
	 * @param event
	 *            모션 이벤트.
	 * @param mapView
	 *            지도 화면 뷰.
	 * 
	 * @return 더 이상 이벤트를 처리하지 않는다면 true.
	 */
	public boolean onTouchEvent(MotionEvent event, NMapView mapView) {
		return false;
	}

	/**
	 * 트랙볼 이벤트가 발생할 때 호출된다.
	 * 
	 * @param event
	 *            모션 이벤트.
	 * @param mapView
	 *            지도 화면 뷰.
	 * 
	 * @return 더 이상 이벤트를 처리하지 않는다면 true.
	 */
	public boolean onTrackballEvent(MotionEvent event, NMapView mapView) {
		return false;
	}
	
	/**
	 * 지도 화면의 크기가 바뀌면 호출된다.
	 */
	public void onSizeChanged(int w, int h) {

	}
	
	/**
	 * drawable을 주어진 위치에 그린다.
	 * 
	 * 
	 * @param canvas
	 *            지도 화면이 그려지는 Canvas 객체.
	 * @param drawable
	 *            그려질 Drawable
	 * @param px
	 *            x축 좌표
	 * @param py
	 *            y축 좌표
	 * @param shadow
	 *            화면에 그림자가 그려지는 경우 true.
	 */
	public static void drawAt(Canvas canvas, Drawable drawable, int px, int py, boolean shadow) {
		// Draws with the drawable's bounds taken relative to (px, py), so bounds that are offset
		// from the origin place the anchor on the point.
		if (shadow) {
			 // SRC_IN keeps only the drawable's alpha as a mask and fills it with half-transparent
			 // black (alpha 0x7F), turning the icon into a shadow silhouette.
			 drawable.setColorFilter(0x7F000000, PorterDuff.Mode.SRC_IN);
		}
		
		// Everything changed between save and restore is undone, so later drawing is not shifted
		// or skewed.
		canvas.save();
		canvas.translate(px, py);

		// 기울임
		if (shadow) {
			canvas.skew(SHADOW_X_SKEW, 0);
			canvas.scale(1.0f, SHADOW_Y_SCALE);

		}
		
		drawable.draw(canvas);
		
		// drawable은 시스템에서 재사용 한다. reset 하지 않으면 그림자 요소가 계속 남아있다
		if (shadow) {
			drawable.clearColorFilter();
		}
		
		canvas.restore();
	}
}
