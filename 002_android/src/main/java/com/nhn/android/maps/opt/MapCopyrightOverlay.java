package com.nhn.android.maps.opt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;

import com.nhn.android.maps.NMapController;
import com.nhn.android.maps.NMapItemizedOverlay;
import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapOverlayItem;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGeoPoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class MapCopyrightOverlay {

	private final NMapView mapView;
	private final Context context;

	/**
	 * Both drawables stay null until loadImages runs. draw and layoutOverlays skip any null one,
	 * so calling them earlier simply does nothing.
	 */
	private Drawable logoDrawable = null;
	private String copyrightText = null;
	/**
	 * The view mode the current label was styled for. It starts at 0, the mode whose style (black
	 * text with a white outline) loadImages also uses.
	 */
	private int copyrightMode = 0;
	private Drawable copyrightDrawable = null;

	private Point logoPosition = new Point(0, 0);
	private Point copyrightPosition = new Point(0, 0);

	/**
	 * The screen density scale used by dpToPx and for text size. It is read once in the
	 * constructor.
	 */
	private float density;

	public MapCopyrightOverlay(NMapView mapView) {
		this.mapView = mapView;
		this.context = mapView.getContext();
		density = this.context.getResources().getDisplayMetrics().density;

		logoPosition.x = dpToPx(4.67f);
		logoPosition.y = dpToPx(10.00f);
		copyrightPosition.x = dpToPx(2.67f);
		copyrightPosition.y = dpToPx(4.67f);
	}

	/**
	 * Reads the image from the classpath next to NMapView, not from Android resources. Returns
	 * null when the entry is absent or cannot be decoded, and closes the stream after decoding.
	 */
	public Bitmap loadBlankBitmap() {
		InputStream is = NMapView.class.getClassLoader().getResourceAsStream(
				"com/nhn/android/maps/res/mapbg_blank.png");

		Bitmap bitmap = null;
		if (is != null) {
			bitmap = BitmapFactory.decodeStream(is);

			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	/**
	 * Created on the first getButton call and reused after that, so every caller gets the same
	 * view and the listener is attached only once.
	 */
	private Button button;

	public View getButton() {

		if (button == null) {
			button = createButton();
			button.setOnClickListener(buttonClickListener);
		}

		return button;
	}

	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openNaverMap();
		}
	};

	/**
	 * The later setCancelable(true) overrides the earlier false, so back or an outside tap can
	 * dismiss the dialog. Both buttons go to the same listener, which tells them apart by its
	 * which argument.
	 */
	private void showInstallDialog(Context context,
			DialogInterface.OnClickListener dialogListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(null);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage("네이버 지도앱이 설치되지 않았습니다.").setCancelable(false)
				.setPositiveButton("지도앱 설치", dialogListener)
				.setNegativeButton("닫기", dialogListener).setCancelable(true);

		// Any exception from show, for example when the context cannot host a window, is printed
		// and swallowed. In that case no dialog appears.
		try {
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The positive button opens the store details page for the app package. The negative button
	 * does nothing beyond the dialog's own dismissal. If startActivity fails, for example because
	 * no store handles the market link, the error is printed and ignored.
	 */
	private class MarketDialogListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Market App Intent
				Uri uri = Uri.parse(String.format("market://details?id=%s",
						"com.nhn.android.nmap"));

				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	}

	/**
	 * Starts whatever activity handles the link from buildLaunchUri. queryIntentActivities is
	 * checked first, so with no handler the user gets the install dialog instead of an
	 * ActivityNotFoundException.
	 */
	public void openNaverMap() {

		String urlString = buildLaunchUri();

		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(urlString));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		// FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when the context is not an Activity,
		// such as an application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		List<ResolveInfo> list = context.getPackageManager()
				.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		if (list.isEmpty()) {

			showInstallDialog(context, new MarketDialogListener());
			return;
		}

		try {
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The loop adds up the items of every itemized overlay it passes and stops at the first
	 * overlay that has a focused item. A focused item always wins and forces the count to one.
	 * Otherwise a single unfocused item is used only when it is the only item across all itemized
	 * overlays seen. For example, overlays of 1 and 3 items give a count of 4, so the link falls
	 * back to the map center.
	 */
	private String buildLaunchUri() {
		String scheme = "navermaps";
		final int version = 3;
		String urlString = scheme + "://searchMode?version=" + version;

		int overlayCount = 0;
		NMapOverlayItem overlayItem = null;
		NMapOverlayItem overlayItemByFocus = null;
		List<NMapOverlay> list = mapView.getOverlays();
		for (NMapOverlay overlay : list) {
			if (overlay instanceof NMapItemizedOverlay) {
				NMapItemizedOverlay itemizedOverlay = (NMapItemizedOverlay) overlay;

				int itemCount = itemizedOverlay.size();
				overlayCount += itemCount;
				if (itemizedOverlay.getFocus() != null) {
					overlayItemByFocus = itemizedOverlay.getFocus();
					break;
				} else if (itemCount == 1) {
					// A later one-item overlay replaces an earlier one. With more than one such
					// overlay the count is above one, so neither is used.
					overlayItem = itemizedOverlay.getItem(0);
				}
			}
		}

		if (overlayItemByFocus != null) {
			overlayCount = 1;
			overlayItem = overlayItemByFocus;
		}

		NMapController mapController = mapView.getMapController();

		int zoomLevel = mapController.getZoomLevel();

		// The link's numbers take a decimal point whatever the device's locale.
		Formatter formatter = new Formatter(Locale.US);
		if (overlayCount == 1 && overlayItem != null) {
			NGeoPoint geoPoint = overlayItem.getPoint();
			String title = overlayItem.getTitle();

			// The title is percent-encoded so spaces or ampersands cannot break the query. If the
			// title is null or empty after this step, the title parameter is dropped but
			// pinType=point is still sent.
			if (!overlayItem.isTitleEmpty()) {
				try {
					title = Uri.encode(title);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (title == null || title.length() == 0) {
				String format = "%s://?version=%d&menu=location2&lng=%f&lat=%f&mLevel=%d&pinType=%s";
				formatter.format(format, scheme, version, geoPoint.longitude,
						geoPoint.latitude, zoomLevel, "point");
			} else {
				String format = "%s://?version=%d&menu=location2&lng=%f&lat=%f&mLevel=%d&pinType=%s&title=%s";
				formatter.format(format, scheme, version, geoPoint.longitude,
						geoPoint.latitude, zoomLevel, "point", title);
			}
		} else {
			NGeoPoint geoPoint = mapController.getMapCenter();
			String format = "%s://?version=%d&menu=location2&lng=%f&lat=%f&mLevel=%d";
			formatter.format(format, scheme, version, geoPoint.longitude,
					geoPoint.latitude, zoomLevel);
		}

		urlString = formatter.toString();

		return urlString;
	}

	/**
	 * Background images come from the classpath. If either state image fails to load, the
	 * platform's default button background stays.
	 */
	private Button createButton() {
		Button button = new Button(context);
		button.setTextSize(14f);
		button.setTextColor(Color.BLACK);
		button.setText("네이버 지도앱 실행");

		final int padding = dpToPx(10.67f);
		button.setPadding(padding, 0, padding, dpToPx(2.66f));

		Drawable bgDrawableNormal = loadButtonBackground(false);
		Drawable bgDrawablePressed = loadButtonBackground(true);
		if (bgDrawableNormal != null && bgDrawablePressed != null) {

			StateListDrawable bgDrawable = new StateListDrawable();
			bgDrawable.addState(new int[] { android.R.attr.state_pressed },
					bgDrawablePressed);
			bgDrawable.addState(new int[] { android.R.attr.state_focused },
					bgDrawablePressed);
			// A StateListDrawable uses the first entry that matches. The empty state set matches
			// everything, so it must come last or the pressed image would never show. The focused
			// state reuses the pressed image.
			bgDrawable.addState(new int[] {}, bgDrawableNormal);

			button.setBackgroundDrawable(bgDrawable);
		}

		// The -9999 and 1 passed here are the same top and gravity values that isDefaultPosition
		// checks for.
		button.setLayoutParams(new NMapView.LayoutParams(
				-2,
				-2, 0, -9999, 1));
		return button;
	}

	/**
	 * True only for the pair of values the button's layout params are created with in
	 * createButton.
	 */
	public boolean isDefaultPosition(int top, int gravity) {
		if (top == -9999 && gravity == 1) {
			return true;
		}
		return false;
	}

	/**
	 * When the child fits, returns a negative pixel offset chosen by orientation. Example at
	 * density 2: a 720x1280 map with a 200x60 child passes the check (720 >= 260). Being taller
	 * than wide, it gets -dpToPx(91.33) = -183. A wider-than-tall map gets -115 instead.
	 */
	public int computeOffset(int mapWidth, int mapHeight, int childWidth,
			int childHeight) {
		final int minWidth = Math.min(mapWidth, mapHeight);

		// Returns -9999 when the smaller map side is less than childWidth + childHeight.
		if (minWidth < childWidth + childHeight) {
			return -9999;
		}

		if (mapWidth > mapHeight) {
			return -dpToPx(57.67f);
		} else {
			return -dpToPx(91.33f);
		}
	}

	private Drawable loadButtonBackground(boolean pressed) {
		Drawable drawable = null;
		String path = null;

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Devices at or above DENSITY_HIGH get the hdpi images and all others get the mdpi ones.
		// Nothing is scaled here.
		if (metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
			if (pressed) {
				path = "com/nhn/android/maps/res/hdpi/library_btn_navermap_bg_pressed.png";
			} else {
				path = "com/nhn/android/maps/res/hdpi/library_btn_navermap_bg.png";
			}
		} else {
			if (pressed) {
				path = "com/nhn/android/maps/res/mdpi/library_btn_navermap_bg_pressed.png";
			} else {
				path = "com/nhn/android/maps/res/mdpi/library_btn_navermap_bg.png";
			}
		}

		InputStream is = NMapView.class.getClassLoader().getResourceAsStream(
				path);

		// Returns null when the classpath entry is missing or its bytes do not decode. Once a
		// stream is opened, it is closed in either case.
		if (is != null) {
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			if (bitmap != null) {
				drawable = new BitmapDrawable(context.getResources(), bitmap);
			}

			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return drawable;
	}

	/**
	 * Negative coordinates are ignored. An accepted position takes effect only at the next
	 * layoutOverlays call, which may reset an axis that does not fit.
	 */
	public void setLogoPosition(int x, int y) {

		if (x < 0 || y < 0) {
			return;
		}
		logoPosition.set(x, y);
	}

	/**
	 * Each drawable is created only while it is null. Repeated calls keep the existing drawables
	 * and only retry a logo that failed to load.
	 */
	public void loadImages() {
		if (logoDrawable == null) {
			String path = null;

			DisplayMetrics metrics = context.getResources()
					.getDisplayMetrics();
			if (metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
				path = "com/nhn/android/maps/res/hdpi/library_naver_logo.png";
			} else {
				path = "com/nhn/android/maps/res/mdpi/library_naver_logo.png";
			}

			InputStream is = NMapView.class.getClassLoader()
					.getResourceAsStream(path);
			if (is != null) {
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				if (bitmap != null) {
					logoDrawable = new BitmapDrawable(context.getResources(),
							bitmap);
				}

				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The label starts in the mode-0 style and without bounds, so layoutOverlays must run
		// before it appears in place.
		if (copyrightDrawable == null) {
			copyrightText = "© Example Corp.";
			copyrightDrawable = createTextDrawable(copyrightText, Color.BLACK,
					Color.WHITE, true);
		}
	}

	/**
	 * Renders text into a bitmap sized to its measured bounds plus 2dp on every side. Example at
	 * density 2 with bounds of 100x14: the rect grows by 4px each way to 108x22. x = (108-100)/2 =
	 * 4, and the baseline y = (22-14)/2 + 14 - 4 = 14.
	 */
	private Drawable createTextDrawable(String text, int textColor,
			int shadowColor, boolean stroke) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(10.67f * density);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);

		Rect rect = new Rect();
		rect.set(bounds);
		rect.inset(-dpToPx(2), -dpToPx(2));
		rect.offsetTo(0, 0);

		final int w = rect.width();
		final int h = rect.height();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); // ARGB_8888
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.TRANSPARENT);

		// The difference is divided as an int before it becomes a float, so an odd margin loses
		// half a pixel.
		float x = (w - bounds.width()) / 2;
		float y = (h - bounds.height()) / 2 + bounds.height() + -dpToPx(2);

		float shadowRadius = 1f;

		paint.setColor(textColor);
		// With stroke, the text is first drawn as a 2px outline in shadowColor and then filled
		// over it, giving an outlined label. Without stroke, the fill gets a drop shadow 1dp down
		// with a 1dp radius.
		if (stroke) {
			Paint paintShadow = new Paint(paint);
			paintShadow.setColor(shadowColor);
			paintShadow.setStyle(Paint.Style.STROKE);
			float strokeWidth = 2f;
			paintShadow.setStrokeWidth(strokeWidth);
			canvas.drawText(text, x, y, paintShadow);
		} else {
			paint.setShadowLayer(shadowRadius * density, 0 * density,
					1 * density, shadowColor);
		}
		canvas.drawText(text, x, y, paint);

		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Rounds non-negative dp to the nearest pixel by adding 0.5 before the int cast. For example,
	 * 10.67dp at density 1.5 is 16.005 + 0.5, which gives 16.
	 */
	protected int dpToPx(float dp) {
		return (int) (dp * density + 0.5f);
	}

	public void draw(Canvas canvas) {
		if (logoDrawable != null) {
			logoDrawable.draw(canvas);
		}

		if (copyrightDrawable != null) {
			copyrightDrawable.draw(canvas);
		}
	}

	/**
	 * Does nothing until loadImages has created the label. Mode 0 gets black text with a white
	 * outline; any other mode gets white text with a half-transparent black shadow.
	 */
	public void updateCopyright() {

		if (copyrightDrawable != null) {
			NMapController mapController = mapView.getMapController();
			int textColor = Color.WHITE;
			int shadowColor = 0x7f000000;
			boolean stroke = false;
			String str = "© Example Corp.";

			int mapMode = mapController.getMapViewMode();
			if (mapMode == 0) {
				if (mapController.getMapViewTrafficMode()) {
					str = "© Example Corp.";
				}
				textColor = Color.BLACK;
				shadowColor = Color.WHITE;
				stroke = true;
			} else {
				if (mapController.getMapViewTrafficMode()) {
					str = "© Example Corp.";
				} else {
					str = "© Example Corp.";
				}
			}

			// Every mode shows the same text, so the drawable is rebuilt when the style changes
			// with the mode too, not only when the text does.
			if (copyrightText != str || copyrightMode != mapMode) {
				copyrightText = str;
				copyrightMode = mapMode;
				copyrightDrawable = createTextDrawable(copyrightText,
						textColor, shadowColor, stroke);

				// The new drawable starts without bounds, so layout must run again or it would
				// draw at empty bounds.
				layoutOverlays();
			}
		}
	}

	/**
	 * Assigns bounds to both drawables. Call it after loadImages, after the view size changes and
	 * after setLogoPosition.
	 */
	public void layoutOverlays() {

		if (logoDrawable == null && copyrightDrawable == null) {
			return;
		}

		float offsetX = 0;
		float offsetY = 0;

		if (mapView.isAutoRotateEnabled()) {
			ViewParent tvp = mapView.getParent();
			if (tvp != null && tvp instanceof View) {
				float left = mapView.getLeft();

				offsetX = (left < 0) ? -left : 0;

				offsetY = mapView.getTop();
				offsetY = (offsetY > 0) ? 0 : offsetY;
			}
		}

		// If an axis would push the logo past the visible frame reported by the controller, that
		// axis is reset to its default. So values from setLogoPosition can be undone here.
		if (logoDrawable != null) {
			if (logoPosition.x + logoDrawable.getIntrinsicWidth() > mapView.getMapController()
					.getViewFrameVisibleWidth()) {
				logoPosition.x = dpToPx(4.67f);
			}
			if (logoPosition.y + logoDrawable.getIntrinsicHeight() > mapView.getMapController()
					.getViewFrameVisibleHeight()) {
				logoPosition.y = dpToPx(10.00f);
			}

			int left = (int) (offsetX + logoPosition.x);
			int top = (int) (-offsetY + logoPosition.y);
			int right = (int) (left + logoDrawable.getIntrinsicWidth());
			int bottom = (int) (top + logoDrawable.getIntrinsicHeight());
			logoDrawable.setBounds(left, top, right, bottom);
		}

		if (copyrightDrawable != null) {

			int viewHeight = mapView.getHeight();

			int left = (int) (offsetX + copyrightPosition.x);
			int top = (int) (offsetY + viewHeight - copyrightPosition.y - copyrightDrawable
					.getIntrinsicHeight());
			int right = (int) (left + copyrightDrawable.getIntrinsicWidth());
			int bottom = (int) (top + copyrightDrawable.getIntrinsicHeight());
			copyrightDrawable.setBounds(left, top, right, bottom);
		}
	}
}
