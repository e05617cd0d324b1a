/*
 * Computes the bubble's geometry from the item's current screen position on every draw and every
 * bounds query, so it follows panning and zooming without stored geometry. layout fills the temp
 * point and rect inherited from NMapCalloutOverlay. drawCallout then builds the tail path and
 * paints fill, outline, tail and text, while getBounds and getSclaingPivot report the same
 * geometry for hit testing and scaling. Sizes are set in dip and scaled by display density on each
 * layout, so a density change takes effect on the next draw.
 */
package com.nhn.android.mapviewer.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapOverlayItem;
import com.nhn.android.maps.NMapView;

/**
 * Default callout overlay, made by NMapOverlayManager when the app sets no callout listener. It
 * draws the item's title in a plain bubble, a white rounded box whose tail tip touches the top of
 * the item's marker.
 */
public class NMapCalloutCustomOverlay extends NMapCalloutOverlay {

    /**
     * Empty interface; the constructor accepts one but never uses it.
     */
    public interface ResourceProvider {
    }

    // sizes in dip
    private static final float TEXT_SIZE = 14f;
    private static final float PADDING = 8f;
    private static final float TAIL_HEIGHT = 8f;
    private static final float CORNER_RADIUS = 5f;
    private static final float MARGIN_X = 10f;

    /**
     * Colours and styles are set once in the constructor. Text size and stroke width depend on
     * density and are reset in every layout.
     */
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mTailPath = new Path();

    /** The title box without its tail, in map view pixels. */
    private final RectF mBodyRect = new RectF();
    /**
     * A single object reused by every getSclaingPivot call, so no PointF is allocated per call.
     */
    private final PointF mPivot = new PointF();

    /**
     * Set by layout and null until the first layout.
     */
    private String mDisplayTitle;
    private boolean mTitleTruncated;
    /**
     * Kept as whole pixels because getMarginX returns an int.
     */
    private int mMarginX;
    private float mPadding;
    private float mTailHeight;
    private float mCornerRadius;

    public NMapCalloutCustomOverlay(NMapOverlay itemOverlay, NMapOverlayItem item, Rect itemBounds,
            ResourceProvider resourceProvider) {
        super(itemOverlay, item, itemBounds);

        mTextPaint.setColor(0xff000000);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(0xffffffff);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setColor(0xff808080);
    }

    /**
     * Places the bubble for the current map position: mTempPoint is the tail tip (the item's
     * pixel point raised by the marker height taken from mItemBounds), mBodyRect the title box
     * above it and mTempRectF the whole bubble, which is also the hit area.
     */
    private void layout(NMapView mapView) {
        final float density = mapView.getResources().getDisplayMetrics().density;

        mTextPaint.setTextSize(TEXT_SIZE * density);
        mStrokePaint.setStrokeWidth(density);
        mPadding = PADDING * density;
        mTailHeight = TAIL_HEIGHT * density;
        mCornerRadius = CORNER_RADIUS * density;
        // Adding 0.5 before the cast rounds to the nearest pixel. At density 0.75, 7.5 becomes 8,
        // where a plain cast would give 7.
        mMarginX = (int) (MARGIN_X * density + 0.5f);

        // The title is cut with an ellipsis when the bubble would not fit the view's width.
        final String title = mOverlayItem.getTitle();
        // Example: a 1080-pixel view at density 3 has a 30-pixel margin and 24-pixel padding on
        // each side, leaving 1080 - 60 - 48 = 972 pixels for text.
        final float maxTextWidth = mapView.getWidth() - 2 * mMarginX - 2 * mPadding;
        // A view not yet measured (width 0), or one narrower than its margins and padding, gives
        // no positive width. The full title is then kept rather than cut to nothing.
        if (maxTextWidth > 0) {
            mDisplayTitle = TextUtils.ellipsize(title, mTextPaint, maxTextWidth,
                    TextUtils.TruncateAt.END).toString();
        } else {
            mDisplayTitle = title;
        }
        // ellipsize returns the title unchanged when it fits, so the equals test is true only when
        // text was actually cut.
        mTitleTruncated = !mDisplayTitle.equals(title);

        final Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        final float width = mTextPaint.measureText(mDisplayTitle) + 2 * mPadding;
        // The height covers one line from ascent to descent, so a long title is cut and never
        // wrapped.
        final float height = (fm.descent - fm.ascent) + 2 * mPadding;

        // The point is projected again on every call, so the bubble tracks the map's current
        // position.
        mapView.getMapProjection().toPixels(mOverlayItem.getPointInUtmk(), mTempPoint);
        // With bounds measured from the item point, a marker 40 pixels tall anchored at its bottom
        // has a top of -40, so the tip sits 40 pixels above the point.
        mTempPoint.y += mItemBounds.top;

        // The box is centred on the tip and not kept inside the view, so for an item near an edge
        // part of the bubble lies off-screen.
        final float left = mTempPoint.x - width / 2;
        final float bottom = mTempPoint.y - mTailHeight;
        mBodyRect.set(left, bottom - height, left + width, bottom);
        // The hit rect runs from the box top down to the tail tip, so a tap on the tail counts
        // too.
        mTempRectF.set(mBodyRect.left, mBodyRect.top, mBodyRect.right, mTempPoint.y);
    }

    @Override
    protected void drawCallout(Canvas canvas, NMapView mapView, boolean shadow, long when) {
        // layout must run first, because the path, rects and text position below all read values
        // it fills.
        layout(mapView);

        stepAnimations(canvas, mapView, when);

        mTailPath.reset();
        // The tail is a triangle whose base, 2 × mTailHeight wide, lies on the box's bottom edge.
        // With its tip mTailHeight below, each side slopes at 45 degrees.
        mTailPath.moveTo(mTempPoint.x - mTailHeight, mBodyRect.bottom);
        mTailPath.lineTo(mTempPoint.x, mTempPoint.y);
        mTailPath.lineTo(mTempPoint.x + mTailHeight, mBodyRect.bottom);
        mTailPath.close();

        canvas.drawRoundRect(mBodyRect, mCornerRadius, mCornerRadius, mFillPaint);
        canvas.drawRoundRect(mBodyRect, mCornerRadius, mCornerRadius, mStrokePaint);
        // The tail gets fill only and is drawn after the outline, so its fill lies over the box's
        // bottom stroke where the two join.
        canvas.drawPath(mTailPath, mFillPaint);

        final Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Ascent is negative, so top + padding - ascent places the baseline such that the tallest
        // glyphs start one padding below the box top.
        canvas.drawText(mDisplayTitle, mBodyRect.left + mPadding, mBodyRect.top + mPadding - fm.ascent, mTextPaint);
    }

    /**
     * The whole bubble in map view pixels; its bottom centre is the tail tip.
     */
    @Override
    protected Rect getBounds(NMapView aMapView) {
        // layout runs again so the bounds match the current map position even between draws.
        layout(aMapView);

        Rect bounds = new Rect();
        // RectF.round rounds each edge to the nearest integer.
        mTempRectF.round(bounds);
        return bounds;
    }

    /**
     * The bubble grows out of its tail tip.
     */
    @Override
    protected PointF getSclaingPivot() {
        // The tip is copied into mPivot so a caller cannot move mTempPoint through the returned
        // object. mPivot itself is still shared between calls.
        mPivot.set(mTempPoint.x, mTempPoint.y);
        return mPivot;
    }

    @Override
    protected boolean isTitleTruncated() {
        // Reflects the last layout and is false before the first one.
        return mTitleTruncated;
    }

    @Override
    protected int getMarginX() {
        return mMarginX;
    }

    /**
     * The bubble has no sub-items.
     */
    @Override
    protected Drawable getDrawable(int position, int state) {
        return null;
    }
}
