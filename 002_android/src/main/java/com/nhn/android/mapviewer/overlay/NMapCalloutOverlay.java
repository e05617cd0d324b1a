/*
 * Draws a callout attached to a marker item, pops it in with a scale animation, and turns taps,
 * touches and trackball events into click callbacks. A subclass supplies the drawing, the bounds,
 * the hit area in mTempRectF and the pivot in mTempPoint. draw wraps drawCallout in a canvas
 * save/restore, and stepAnimations applies map rotation and the current scale to the canvas.
 * adjustBounds moves the map so the callout fits the visible area, then starts the animation.
 * Touch and trackball events share handleTouch, which keeps per-gesture bits in mInGestureMask and
 * pressed/selected bits per sub-item in itemStates, and calls onTap on a release inside.
 */
package com.nhn.android.mapviewer.overlay;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapOverlayItem;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.opt.ZoomInterpolator;
import com.nhn.android.maps.opt.ValidationUtils;
import com.nhn.android.maps.MultiTouchHelper;

/**
 * 확대/축소 애니메이션이 적용되는 Callout Overlay
 * 
 */
public abstract class NMapCalloutOverlay extends NMapOverlay {

    /**
     * Callout 클릭 시 이벤트 처리를 위한 Listener 클래스
     */
    public interface OnClickListener {
        /**
         * Callout 클릭 시 발생하는 이벤트 콜백 함수
         * 
         * @param calloutOverlay
         *            클릭된 Callout Overlay 객체
         * @param overlay
         *            Callout에 연결된 마커가 속하는 NMapOverlay 객체
         * @param item
         *            Callout에 연결된 NMapOverlayItem 객체
         */
        void onClick(NMapCalloutOverlay calloutOverlay, NMapOverlay overlay, NMapOverlayItem item);
    }

    /**
     * Overlay holding the marker; it is passed back unchanged to the click listener.
     */
    protected NMapOverlay mItemOverlay;

    /**
     * Marker item the callout belongs to; adjustBounds centers on its point when adjustToCenter is
     * set, and it is passed to the click listener.
     */
    protected NMapOverlayItem mOverlayItem;

    protected Rect mItemBounds;

    /**
     * true 인 경우 callout overlay가 화면 가운데에 위치하도록 지도의 center 위치를 변경한다.
     */
    private boolean adjustToCenter = false;

    /**
     * Bit 1 is set while a trackball gesture that began inside the callout is in progress, and bit
     * 2 does the same for touch. handleTouch sets a bit on ACTION_DOWN inside and clears it on
     * ACTION_UP, on a down outside, or when a move outside hands off to panning.
     */
    protected int mInGestureMask;

    protected OnClickListener mOnClickListener;

    /**
     * Index of the sub-item holding the selected bit, or ITEM_NULL; only trackball events set it,
     * and touch events reset it.
     */
    private int selectedItem;

    /**
     * Index of the sub-item holding the pressed bit, or ITEM_NULL.
     */
    private int pressedItem;

    /**
     * Per-item state bits: 1 pressed, 2 selected. This is null until setItemCount receives
     * a positive count, and item tracking is skipped while it is null.
     */
    private int[] itemStates;

    /**
     * Pivot for the canvas rotation in stepAnimations and origin for tap rotation in rotatePoint;
     * nothing in this class writes it, so the subclass keeps it current.
     */
    protected final Point mTempPoint = new Point();

    protected final Rect mTempRect = new Rect();

    /**
     * Hit area read by hitTest; nothing in this class fills it, so the subclass must keep it in
     * the same coordinates that taps have after rotation.
     */
    protected final RectF mTempRectF = new RectF();

    /**
     * Shared scratch point: rotatePoint returns it, and toScreenBounds and adjustBounds reuse it,
     * so a caller must read its values before any later call overwrites them.
     */
    private final Point adjustedPoint = new Point();

    // animation
    private static boolean scaleAnimation = true;

    /**
     * Runs from 0.5 to 1.0 with linear timing over the 200 ms given here, once startScaleAnimation
     * sets its range; stepAnimations reads it on each frame.
     */
    private ZoomInterpolator scaleAnimator;

    /**
     * Reset at the start of each draw and set only by stepAnimations, so draw reports whether that
     * call stepped or ended the animation during this frame.
     */
    private boolean animationRunning;

    /**
     * @param itemOverlay
     *            callout overlay에 대한 부모인 마커 item을 포함하는 overlay
     */
    public NMapCalloutOverlay(NMapOverlay itemOverlay, NMapOverlayItem item, Rect bounds) {

        mOverlayItem = item;
        mItemBounds = bounds;
        mInGestureMask = 0;
        selectedItem = ITEM_NULL;
        pressedItem = ITEM_NULL;
        mOnClickListener = null;
        mItemOverlay = itemOverlay;

        scaleAnimator = new ZoomInterpolator(new LinearInterpolator(), 200L);
    }

    /**
     * callout overlay의 확대/축소 애니매이션을 사용할지 여부를 설정한다. (default = true)
     * 
     * @param scaleAnimation
     *            true이면 확대/축소 애니메이션을 사용한다.
     */
    public static void setScaleAnimation(boolean scaleAnimation) {
        // The flag is static, so it applies to every callout overlay, including ones already
        // created.
        NMapCalloutOverlay.scaleAnimation = scaleAnimation;
    }

    /**
     * callout overlay가 항상 화면 가운데에 위치하도록 할 것인지 여부를 설정한다.
     * 
     * @param adjustToCenter
     *            true이면 callout overlay가 항상 화면 가운데에 위치하도록 지도의 center 위치를 변경한다.
     */
    public void setCalloutAdjustToCenter(boolean adjustToCenter) {
        this.adjustToCenter = adjustToCenter;
    }

    @Override
    public boolean draw(Canvas canvas, NMapView mapView, boolean shadow, long when) {
        animationRunning = false;

        // Shadow passes draw nothing and return false.
        if (!shadow) {

            // 캔버스 상태의 저장을 수행한다.
            canvas.save();

            // 지도에 Callout Overlay를 표시한다.
            drawCallout(canvas, mapView, shadow, when);

            // 캔버스 상태를 복원한다.
            canvas.restore();
        }

        return animationRunning;
    }

    @Override
    public boolean onTap(int x, int y, NMapView mapView) {
        // With auto-rotate on, the tap is rotated about mTempPoint by rotatePoint before it is
        // tested against mTempRectF.
        if (mapView.isAutoRotateEnabled()) {
            Point tapPoint = rotatePoint(x, y, mapView);
            x = tapPoint.x;
            y = tapPoint.y;
        }

        if (hitTest(x, y)) {
            return onTap(ITEM_CALLOUT);
        }

        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev, NMapView mapView) {
        // A trackball has no position, so the view's center is used as the event point, e.g. (240,
        // 400) on a 480x800 view.
        int centerX = mapView.getWidth() / 2;
        int centerY = mapView.getHeight() / 2;

        // 트랙볼 이벤트를 처리한다.
        return handleTouch(true, 1, ev, mapView, centerX, centerY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev, NMapView mapView) {
        // Coordinates are truncated to whole pixels; gesture bit 2 keeps touch state apart from
        // the trackball's bit 1.
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        // 터치 이벤트를 처리한다.
        return handleTouch(false, 2, ev, mapView, x, y);
    }

    protected boolean hitTest(int x, int y) {
        return mTempRectF.contains(x, y);
    }

    protected boolean onTap(int item) {

        // Without a listener the tap still counts as handled. The item index is ignored, so every
        // hit reports the same marker item.
        if (mOnClickListener != null) {
            mOnClickListener.onClick(this, mItemOverlay, mOverlayItem);
        }

        return true;
    }

    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    /**
     * callout overlay가 화면에 보이도록 지도의 center 위치를 조정하고 확대 애니메이션을 시작한다.
     * 
     * @param aMapView
     * @param animatedCenter
     *            true이면 지도의 center 위치를 애니메이션으로 이동한다.
     */
    public void adjustBounds(NMapView aMapView, boolean animatedCenter) {
        int x1, y1, dx, dy, marginX;
        NGeoPoint geoPoint;

        boolean longText;

        // With adjustToCenter the map simply centers on the marker point and skips the bounds
        // math.
        if (adjustToCenter) {
            geoPoint = mOverlayItem.getPoint();

            if (animatedCenter) {
                aMapView.getMapController().animateTo(geoPoint, true);
            } else {
                aMapView.getMapController().setMapCenter(geoPoint);
            }
        } else {
            Rect visibleBounds;
            Rect itemBounds;

            visibleBounds = aMapView.getMapController().getBoundsVisible();
            itemBounds = getBounds(aMapView);

            // Under auto-rotate the callout rect is re-anchored at its screen position so it can
            // be compared with the visible bounds.
            if (aMapView.isAutoRotateEnabled()) {
                itemBounds = toScreenBounds(aMapView, itemBounds);
            }

            marginX = getMarginX();
            // A truncated title forces a recenter even when the callout already fits.
            longText = isTitleTruncated();

            if (!visibleBounds.contains(itemBounds) || longText) {
                dx = 0;

                // The horizontal shift applies only when the callout is narrower than the view.
                // E.g. visible 0..480, callout left -30 and marginX 10 give dx = 0 - (-30) + 10 =
                // 40 and x1 = 240 - 40 = 200, so the new center moves the callout 40 px right, to
                // left = 10.
                if (!longText && itemBounds.width() < visibleBounds.width()) {
                    if (itemBounds.left < visibleBounds.left) {
                        dx = visibleBounds.left - itemBounds.left + marginX;
                    } else if (itemBounds.right > visibleBounds.right) {
                        dx = visibleBounds.right - itemBounds.right - marginX;
                    }

                    x1 = visibleBounds.centerX() - dx;
                } else {
                    // When the callout is too wide or truncated, the map centers horizontally on
                    // the callout itself.
                    x1 = itemBounds.centerX();
                }

                dy = 0;

                // The same rule applies vertically, also using marginX as the margin; with no size
                // check here, top overflow is handled before bottom overflow.
                if (itemBounds.top < visibleBounds.top) {
                    dy = visibleBounds.top - itemBounds.top + marginX;
                } else if (itemBounds.bottom > visibleBounds.bottom) {
                    dy = visibleBounds.bottom - itemBounds.bottom - marginX;
                }

                y1 = visibleBounds.centerY() - dy;

                // The new center is a screen point; under auto-rotate it is mapped back to map
                // pixels before fromPixels converts it to a geo point.
                if (aMapView.isAutoRotateEnabled()) {
                    adjustedPoint.x = x1;
                    adjustedPoint.y = y1;
                    aMapView.mapPointFromScreen(adjustedPoint);
                    x1 = adjustedPoint.x;
                    y1 = adjustedPoint.y;
                }

                geoPoint = aMapView.getMapProjection().fromPixels(x1, y1);

                if (animatedCenter) {
                    aMapView.getMapController().animateTo(geoPoint, true);
                } else {
                    aMapView.getMapController().setMapCenter(geoPoint);
                }
            }
        }

        // show scale animation
        startScaleAnimation(aMapView);
    }

    /**
     * Keeps the width and height of bounds but moves the rect so its bottom-center sits where that
     * point appears on the rotated screen. E.g. a 200x100 rect whose bottom-center maps to (300,
     * 500) becomes (200, 400)-(400, 500). The rect passed in is changed in place and returned.
     */
    private Rect toScreenBounds(NMapView aMapView, Rect bounds) {
        int w, h;

        adjustedPoint.x = bounds.centerX();
        adjustedPoint.y = bounds.bottom;
        aMapView.mapPointToScreen(adjustedPoint);

        w = bounds.width();
        h = bounds.height();

        bounds.left = adjustedPoint.x - w / 2;
        bounds.top = adjustedPoint.y - h;
        bounds.right = bounds.left + w;
        bounds.bottom = bounds.top + h;

        return bounds;
    }

    /**
     * callout overlay가 지도의 보이는 영역과 겹치는지 여부를 반환한다.
     * 
     * @param aMapView
     * @return 숨겨져 있지 않고 보이는 영역과 겹치면 true
     */
    public boolean isCalloutInVisibleBounds(NMapView aMapView) {
        boolean intersects = false;
        Rect visibleBounds;
        Rect itemBounds;

        // A hidden callout reports false without querying the map view.
        if (!isHidden()) {
            visibleBounds = aMapView.getMapController().getBoundsVisible();
            itemBounds = getBounds(aMapView);

            if (aMapView.isAutoRotateEnabled()) {
                itemBounds = toScreenBounds(aMapView, itemBounds);
            }

            intersects = Rect.intersects(visibleBounds, itemBounds);
        }

        return intersects;
    }

    private void startScaleAnimation(NMapView aMapView) {
        // Nothing happens while scale animation is switched off. Otherwise the animator restarts
        // from 0.5 and a redraw is posted so stepAnimations begins stepping it.
        if (scaleAnimation) {
            if (!ValidationUtils.isNotNull(scaleAnimator)) {
                return;
            }

            scaleAnimator.setRange(0.5f, 1.0f);
            scaleAnimator.start(true);

            aMapView.postInvalidate();
        }
    }

    protected void stepAnimations(Canvas canvas, NMapView mapView, long when) {
        Matrix tmpMatrix;
        PointF pt;
        float scale;

        // The canvas is turned back by the map's rotate angle about mTempPoint so the callout
        // stays upright on a rotated map.
        if (mapView.isAutoRotateEnabled()) {
            tmpMatrix = canvas.getMatrix();
            tmpMatrix.preRotate(-mapView.getRoateAngle(), mTempPoint.x, mTempPoint.y);
            canvas.setMatrix(tmpMatrix);
        }

        // On a hardware-accelerated canvas the scale step is skipped, so the callout draws at full
        // size and animationRunning stays false.
        if (scaleAnimation && MultiTouchHelper.getInstance().isHardwareAccelerated(canvas)) {
            return;
        }

        if (scaleAnimation) {
            if (!ValidationUtils.isNotNull(scaleAnimator)) {
                return;
            }

            // While the animator runs, the canvas is scaled about the subclass pivot by the
            // current value, which lies between 0.5 and 1.0.
            if (!scaleAnimator.isExpired(when)) {
                pt = getSclaingPivot();
                scale = scaleAnimator.getValue(when);

                tmpMatrix = canvas.getMatrix();
                tmpMatrix.preScale(scale, scale, pt.x, pt.y);
                canvas.setMatrix(tmpMatrix);

                animationRunning = true;
            } else if (!scaleAnimator.isStopped()) {
                scaleAnimator.stop();

                animationRunning = true;
            }
        }
    }

    protected abstract boolean isTitleTruncated();

    protected abstract int getMarginX();

    protected abstract Rect getBounds(NMapView aMapView);

    protected abstract PointF getSclaingPivot();

    protected abstract void drawCallout(Canvas canvas, NMapView mapView, boolean shadow, long when);

    protected abstract Drawable getDrawable(int position, int state);

    /**
     * Requires setItemCount with a positive count first, and a position from 0 to count-1.
     */
    protected int getItemState(int position) {
        return itemStates[position];
    }

    /**
     * Replaces all states with zeros; a zero or negative count keeps the previous array.
     */
    protected void setItemCount(int count) {
        if (count > 0) {
            itemStates = new int[count];
        }
    }

    protected int getItemCount() {
        return itemStates == null ? 0 : itemStates.length;
    }

    /**
     * With auto-rotate on, the point is taken relative to mTempPoint, rotated by mapView.mapPoint
     * and shifted back. E.g. a tap at (110, 50) with pivot (100, 50) rotates the offset (10, 0).
     * The result lives in the shared adjustedPoint.
     */
    private Point rotatePoint(int x, int y, NMapView mapView) {
        if (mapView.isAutoRotateEnabled()) {
            adjustedPoint.x = x - mTempPoint.x;
            adjustedPoint.y = y - mTempPoint.y;
            mapView.mapPoint(adjustedPoint);
            x = adjustedPoint.x + mTempPoint.x;
            y = adjustedPoint.y + mTempPoint.y;
        }

        adjustedPoint.x = x;
        adjustedPoint.y = y;

        return adjustedPoint;
    }

    /**
     * Sub-item drawables are tested first in index order, each by its current bounds, and the
     * first that contains the point wins. Failing that, a hit on the callout body gives
     * ITEM_CALLOUT and anything outside gives ITEM_NULL.
     */
    private int findItemAt(int x, int y, NMapView mapView) {
        int i, n;
        Drawable d;
        Rect r;

        if (mapView.isAutoRotateEnabled()) {
            Point tapPoint = rotatePoint(x, y, mapView);
            x = tapPoint.x;
            y = tapPoint.y;
        }

        if (itemStates != null) {
            n = itemStates.length;

            for (i = 0; i < n; ++i) {
                d = getDrawable(i, itemStates[i]);

                if (d == null) {
                    continue;
                }

                r = d.getBounds();

                if (r != null && r.contains(x, y)) {
                    return i;
                }
            }
        }

        return hitTest(x, y) ? ITEM_CALLOUT : ITEM_NULL;
    }

    private boolean handleTouch(boolean trackball, int gestureId, MotionEvent ev, NMapView mapView, int x, int y) {
        int action, item, gestureMask;
        boolean in, down, trackMotion;
        int trackItem;

        action = ev.getAction();
        down = (action == MotionEvent.ACTION_DOWN);
        trackMotion = (down || action == MotionEvent.ACTION_MOVE);

        item = findItemAt(x, y, mapView);

        in = (item != ITEM_NULL);
        // Only trackball events move the selection; touch events pass ITEM_NULL, which clears any
        // selection.
        trackItem = (trackball ? item : ITEM_NULL);

        // 멀티 터치인 경우 선택을 해제한다.
        if (MultiTouchHelper.getInstance().getPointerCount(ev) > 1) {
            item = ITEM_NULL;
            in = false;

            updatePressedItem(ITEM_NULL, mapView);
        }

        updateSelectedItem(trackItem, mapView);

        // Only ACTION_DOWN decides whether this gesture is owned: a down inside sets the bit and a
        // down outside clears it. A later move or up outside a gesture that started inside still
        // reaches the branch below.
        if (down) {
            if (in) {
                mInGestureMask |= gestureId;
            } else {
                mInGestureMask &= ~gestureId;
            }
        }

        // This is computed before the UP branch clears the bit, so the releasing event is still
        // reported as consumed.
        gestureMask = mInGestureMask & gestureId;

        if (gestureMask != 0) {
            if (trackMotion) {
                updatePressedItem(item, mapView);

                // When the map pans on move events, leaving the callout mid-drag releases both the
                // press and the gesture. Returning false lets the map take the move.
                if (mapView.getPanWithTouchMoveEvent() && !in && action == MotionEvent.ACTION_MOVE) {
                    updatePressedItem(ITEM_NULL, mapView);
                    mInGestureMask &= ~gestureId;
                    return false;
                }
            } else if (action == MotionEvent.ACTION_UP) {
                updatePressedItem(ITEM_NULL, mapView);

                // A release inside calls onTap; a release outside only drops the press.
                if (in) {
                    onTap(item);
                }

                mInGestureMask &= ~gestureId;
            }
        }

        return gestureMask != 0;
    }

    private void updateSelectedItem(int item, NMapView mapView) {
        if (itemStates != null) {
            selectedItem = updateItemState(selectedItem, item, NMapOverlayItem.ITEM_STATE_SELECTED_MASK, mapView);
        }
    }

    private void updatePressedItem(int item, NMapView mapView) {
        if (itemStates != null) {
            pressedItem = updateItemState(pressedItem, item, NMapOverlayItem.ITEM_STATE_PRESSED_MASK, mapView);
        }
    }

    /**
     * Moves stateMask from prevItem to item and returns item for the caller to store. E.g. moving
     * pressed from 2 to 0 clears the bit in itemStates[2], sets it in itemStates[0] and posts a
     * redraw. Equal indices change nothing and post no redraw. Both indices must be ITEM_NULL or
     * valid array positions.
     */
    private int updateItemState(int prevItem, int item, int stateMask, NMapView mapView) {
        if (prevItem != item) {
            if (prevItem != ITEM_NULL) {
                itemStates[prevItem] &= ~stateMask;
            }

            if (item != ITEM_NULL) {
                itemStates[item] |= stateMask;
            }

            mapView.postInvalidate();
        }

        return item;
    }

    /**
     * Result of findItemAt when nothing was hit.
     */
    private static final int ITEM_NULL = -1;

    /**
     * Result of findItemAt for a hit on the callout body outside every sub-item drawable.
     */
    private static final int ITEM_CALLOUT = 0;
}
