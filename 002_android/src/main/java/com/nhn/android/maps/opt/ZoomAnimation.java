/*
 * Animates a zoom by capturing the current map and its snapshot-enabled overlays into a bitmap,
 * then drawing that bitmap under a scale transformation while the controller has already moved to
 * the new zoom. startZoom handles one step with a 250 ms scale, startScaleZoom handles gesture
 * scales, and drawFrame, called each frame, advances the animation, hands the current matrix to
 * the projection and, once the scale ends, switches to a 100 ms fade before dropping the snapshot.
 * A non-null snapshot means an animation is active and reverting marks the fade phase;
 * stopAnimation ends it early with the same cleanup.
 */
package com.nhn.android.maps.opt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

import com.nhn.android.maps.NMapController;
import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapProjection;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGeoPoint;

public class ZoomAnimation {

	private static final Bitmap.Config defaultConfig = MapTile.defaultConfig;

	private final AnimationSet animationSet;

	private final Transformation transformation;

	private final MapTileController mapState;

	private final NMapController controller;

	private final NMapProjection projector;

	private final NMapView mapView;

	private final TileRenderer tileRenderer;

	private final Paint paint;

	/**
	 * Non-null only while animating; captured by the start methods and cleared by stopAnimation or
	 * by drawFrame after the fade.
	 */
	private Snapshot snapshot;

	/**
	 * True during the fade that follows a finished scale; while false and a scale runs, tiles are
	 * hidden.
	 */
	private boolean reverting;

	/**
	 * Long.MAX_VALUE means no pending end; startZoom with delayEnd sets it 300 ms ahead and
	 * drawFrame resets it once a frame passes that time.
	 */
	private long endTime;

	private int backgroundColor;

	private static class Snapshot {
		public int zoomLevel;
		public NGeoPoint center;
		public Point point;
		public float scale;
		public Bitmap bitmap;
		/**
		 * recycle frees the bitmap only when valid is false; a valid bitmap is just detached from
		 * the snapshot.
		 */
		public boolean valid;
		/**
		 * The pivot: the touch point mapped back through the inverse of the current
		 * transformation, used as the scale pivot and passed to the projection.
		 */
		public final float[] mapPoints;

		private Snapshot() {
			scale = 1;
			mapPoints = new float[2];
		}

		public void recycle() {
			if (bitmap != null) {
				if (!valid) {
					bitmap.recycle();
				}
				bitmap = null;
			}
		}
	}

	public ZoomAnimation(NMapView mapView, MapTileController mapState,
			NMapController controller, NMapProjection projector) {
		transformation = new Transformation();
		animationSet = new AnimationSet(false);
		this.mapView = mapView;
		tileRenderer = mapView.getMapRenderer();
		this.controller = controller;
		this.mapState = mapState;
		this.projector = projector;
		snapshot = null;
		reverting = false;
		endTime = 0x7fffffffffffffffL;
		paint = new Paint();
		paint.setFilterBitmap(true);
		backgroundColor = 0xfff0ede8;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public boolean hasSnapshot() {
		return snapshot != null;
	}

	public boolean shouldDrawTiles(long when) {
		// Tiles are hidden only while a scale is running; during the fade they show beneath the
		// fading bitmap.
		return !(snapshot != null && !reverting && !animationSet.hasEnded());
	}

	public boolean startZoom(boolean zoomIn, boolean delayEnd,
			int x, int y) {
		int currentZoom = this.mapState.getZoomLevel();
		int targetZoom;
		if (zoomIn) {
			targetZoom = this.mapState.getZoomInLevel();
		} else {
			targetZoom = this.mapState.getZoomOutLevel();
		}
		// When the target equals the current level or falls out of range, no snapshot, event or
		// zoom change happens and false is returned.
		if (currentZoom != targetZoom && this.mapState.isZoomInRange(targetZoom)) {
			// An animation already running keeps its first snapshot, so chained zooms scale the
			// same bitmap further.
			if (this.snapshot == null) {
				captureSnapshot();
			}

			this.mapView.getEventDispatcher().notifyAnimationStateChange(NMapView.ANIMATION_TYPE_ZOOM, NMapView.ANIMATION_STATE_STARTED);

			this.controller.resetMotion();
			this.snapshot.center = this.projector.fromPixels(x, y);
			this.snapshot.point = new Point(x, y);
			float[] pt = this.snapshot.mapPoints;
			this.snapshot.mapPoints[1] = (float) y;
			pt[0] = (float) x;

			Matrix matrix = new Matrix();
			// Mapping the touch point through the inverse keeps the pivot under the finger while a
			// transformation is already applied; if inversion fails, matrix stays identity and the
			// point passes unchanged.
			if (!this.transformation.getMatrix().invert(matrix)) {
				Log.e("NMapZoomAnimation", "Singular matrix "
						+ this.transformation.getMatrix());
			}

			matrix.mapPoints(this.snapshot.mapPoints);

			// With a fixing point the controller zooms keeping the touched location in place;
			// otherwise it zooms around the view center and the pan below corrects it.
			if (this.controller.isZoomToFixingPoint()) {
				this.controller.setZoomLevelAt(targetZoom, this.snapshot.center,
						this.snapshot.point);

			} else {
				this.controller.setZoomLevelAndRedraw(targetZoom);
			}

			if (((!this.controller.isZoomToFixingPoint()))
					&& (!this.mapView.isViewCenter(x, y))) {

				// After a center zoom the touched location has moved, so the map is panned by its
				// new offset from the touch point to bring it back.
				Point point = this.projector.toPixels(
						this.snapshot.center, null, false);
				this.controller.panByPixels(point.x - x,
						point.y - y, false);
			}

			// Applying the transformation at once makes the very next frame already use the new
			// animation and projection matrix.
			startRadiusAnimation();
			applyTransformation(AnimationUtils.currentAnimationTimeMillis());
			if (delayEnd) {
				this.endTime = (300L + AnimationUtils.currentAnimationTimeMillis());
			}
			return true;
		}
		return false;
	}

	public boolean startScaleZoom(float startScale, float endScale,
			int x, int y) {
		if (this.snapshot == null) {
			captureSnapshot();

			this.mapView.getEventDispatcher().notifyAnimationStateChange(NMapView.ANIMATION_TYPE_ZOOM, NMapView.ANIMATION_STATE_STARTED);

			this.controller.resetMotion();
			this.snapshot.center = this.projector.fromPixels(x, y);
			this.snapshot.point = new Point(x, y);
			float[] pt = this.snapshot.mapPoints;
			this.snapshot.mapPoints[1] = (float) y;
			pt[0] = (float) x;

			Matrix matrix = new Matrix();
			if (!this.transformation.getMatrix().invert(matrix)) {
				Log.e("NMapZoomAnimation", "Singular matrix "
						+ this.transformation.getMatrix());
			}
			matrix.mapPoints(this.snapshot.mapPoints);

			if (((!this.controller.isZoomToFixingPoint()))
					&& (!this.mapView.isViewCenter(x, y))) {

				Point point = this.projector.toPixels(
						this.snapshot.center, null, false);
				this.controller.panByPixels(point.x - x,
						point.y - y, false);
			}
		}
		// Used when the zoom level has not changed, e.g. startScale 1 and endScale 2 give 0.5 for
		// the projection.
		this.snapshot.scale = (startScale / endScale);

		// Clearing first makes the scale start from identity instead of stacking on the previous
		// frame's matrix.
		this.transformation.clear();
		startScaleAnimation(startScale, endScale);
		applyTransformation(AnimationUtils.currentAnimationTimeMillis());

		this.mapView.invalidate();

		return true;
	}

	public NGeoPoint getSnapshotCenter() {
		return this.snapshot != null ? this.snapshot.center : null;
	}

	public Point getSnapshotPoint() {
		return this.snapshot != null ? this.snapshot.point : null;
	}

	/**
	 * Stops the animation and clears snapshot.
	 */
	public void stopAnimation() {
		if (snapshot != null) {
			if (!reverting) {
				// drawFrame already commits the zoom state when entering the fade, so it is
				// committed here only if the scale phase was interrupted.
				controller.updateZoomState(true);
			}

			animationSet.getAnimations().clear();
			snapshot.recycle();
			snapshot = null;
			reverting = false;
			projector.resetMatrices();
			mapView.getEventDispatcher().notifyAnimationStateChange(NMapView.ANIMATION_TYPE_ZOOM, NMapView.ANIMATION_STATE_FINISHED);
			tileRenderer.refresh(true);
		}
	}

	public boolean drawFrame(Canvas canvas, NMapView mapView, long when) {
		if (snapshot == null) {
			return false;
		}

		// Checked before the animation advances, so the frame on which the scale ends still clears
		// to the background color.
		final boolean drawTiles = shouldDrawTiles(when);
		if (!drawTiles) {
			canvas.drawColor(backgroundColor);
		}

		if (when > endTime) {
			endTime = 0x7fffffffffffffffL;
		}
		applyTransformation(when);

		// The alpha stays 1 during the scale; the fade takes the paint from 255 down to 0.
		paint.setAlpha((int) (255.0F * transformation.getAlpha()));

		canvas.save();
		canvas.concat(transformation.getMatrix());
		canvas.drawBitmap(snapshot.bitmap, 0, 0, paint);
		canvas.restore();

		// Returning true asks for another frame; false means the animation is over and the
		// snapshot is gone.
		if (animationSet.hasEnded()) {
			if (reverting) {
				int zoom = mapState.getZoomLevel();
				// onScaleEnd fires only when the level still equals the captured one, as after a
				// gesture scale that kept the level.
				if (zoom == snapshot.zoomLevel) {
					this.mapView.getZoomControlsManager().onScaleEnd(
							snapshot.center, snapshot.point);
				}
				animationSet.getAnimations().clear();
				snapshot.recycle();
				snapshot = null;
				reverting = false;
				projector.resetMatrices();
				this.mapView.getEventDispatcher().notifyAnimationStateChange(NMapView.ANIMATION_TYPE_ZOOM, NMapView.ANIMATION_STATE_FINISHED);
				tileRenderer.refresh(true);
				return false;

			} else {
				// The finished scale stays in the set with fillAfter, so the fade runs on top of
				// its final matrix.
				controller.updateZoomState(true);
				reverting = true;
				startFadeAnimation();
				return true;
			}
		}

		return true;
	}

	private void applyTransformation(long when) {
		animationSet.getTransformation(when, transformation);
		// The projection gets the same matrix, zoom ratio and pivot that draw the bitmap, so
		// coordinate conversions match the picture on screen.
		projector.setTransform(transformation.getMatrix(),
				getScaleForZoom(mapState.getZoomLevel(), snapshot.zoomLevel),
				snapshot.center, snapshot.mapPoints[0], snapshot.mapPoints[1]);
	}

	private float getScaleForZoom(int from, int to) {
		// Argument order sets the direction: zooming from level 10 to 11, startRadiusAnimation
		// passes (10, 11) and gets 2.0 to enlarge the bitmap, while applyTransformation passes
		// (11, 10) and gets 0.5.
		if (from == to) {
			return snapshot.scale;

		} else if (from > to) {
			return 0.5f;

		} else {
			return 2.0f;
		}
	}

	private void startRadiusAnimation() {
		final Matrix matrix = transformation.getMatrix();
		// mapRadius(1) reads the matrix's current scale, 1 for identity, so a chained zoom
		// continues from where the previous one stopped.
		final float startRadius = matrix.mapRadius(1);

		// Any level increase ends at 2 and any decrease at 0.5, whatever the number of levels
		// crossed.
		final float endRadius = getScaleForZoom(snapshot.zoomLevel,
				mapState.getZoomLevel());

		final ScaleAnimation scaleAnimation = new ScaleAnimation(startRadius,
				endRadius, startRadius, endRadius, snapshot.mapPoints[0],
				snapshot.mapPoints[1]);
		scaleAnimation.setFillAfter(true);
		scaleAnimation.setDuration(250L);
		// The pivot is given in absolute pixels, so the zero sizes passed to initialize do not
		// move it.
		scaleAnimation.initialize(0, 0, 0, 0);
		scaleAnimation.startNow();
		scaleAnimation.setInterpolator(new LinearInterpolator());

		// Clearing removes any earlier scale or fade, so only this animation drives the matrix.
		reverting = false;
		animationSet.getAnimations().clear();
		animationSet.addAnimation(scaleAnimation);
	}

	private void startScaleAnimation(float startScale, float endScale) {
		final ScaleAnimation scaleAnimation = new ScaleAnimation(startScale,
				endScale, startScale, endScale, snapshot.mapPoints[0],
				snapshot.mapPoints[1]);
		scaleAnimation.setFillAfter(true);
		scaleAnimation.setDuration(250L);
		scaleAnimation.initialize(0, 0, 0, 0);
		scaleAnimation.startNow();
		scaleAnimation.setInterpolator(new LinearInterpolator());

		reverting = false;
		animationSet.getAnimations().clear();
		animationSet.addAnimation(scaleAnimation);
	}

	private void startFadeAnimation() {
		final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.0F);

		alphaAnimation.setFillAfter(true);
		alphaAnimation.setDuration(100L);
		alphaAnimation.initialize(0, 0, 0, 0);
		alphaAnimation.startNow();
		animationSet.addAnimation(alphaAnimation);
	}

	private void captureSnapshot() {
		final Snapshot snapshot = new Snapshot();

		final int width = mapView.getWidth();
		final int height = mapView.getHeight();
		// RGB_565 is used when auto-rotate is enabled, otherwise the same config as map tiles.
		final Bitmap.Config bitmapType = (mapView.isAutoRotateEnabled() ? Bitmap.Config.RGB_565
				: defaultConfig);

		// Bitmap for snapshot.
		snapshot.bitmap = Bitmap.createBitmap(width, height, bitmapType);

		// Draw base map.
		final Canvas canvas = new Canvas(snapshot.bitmap);
		tileRenderer.draw(canvas);

		// Draw overlays that set drawOnSnapshot option.
		final long when = mapView.getDrawingTime();
		for (NMapOverlay overlay : mapView.getOverlays()) {
			if (overlay.isHidden() || !overlay.isDrawnOnSnapshot()) {
				continue;
			}
			// The flag is set only around the call, so an overlay can tell snapshot drawing from
			// normal drawing.
			overlay.setDrawingOnSnapshot(true);
			overlay.draw(canvas, mapView, false, when);
			overlay.setDrawingOnSnapshot(false);
		}

		snapshot.zoomLevel = mapState.getZoomLevel();

		// The snapshot is stored before renderTile runs, so onBitmapReleased can already match its
		// bitmap.
		transformation.clear();
		this.snapshot = snapshot;

		snapshot.valid = tileRenderer.renderTile(mapView.getWidth(),
				mapView.getHeight(), snapshot.bitmap);
	}

	public boolean onBitmapReleased(Bitmap bitmap) {
		// A released snapshot bitmap is marked invalid, so recycle will free it later, and false
		// is returned; any other bitmap gives true.
		if (snapshot != null && bitmap == snapshot.bitmap) {
			snapshot.valid = false;
			return false;
		}
		return true;
	}
}
