/*
 * Turns downloaded tile data into bitmaps and applies them to MapTile objects. processData runs
 * for each finished NMapTileData: it checks the tile's status with the controller, decodes and
 * scales the image, stores it in the request, and posts the request to a Handler. The handler runs
 * on the looper of the thread that built this processor. It finds the tile, gives it the bitmap
 * and moves it through its states, which may request overlay tiles next. Throughout,
 * tileData.getTileY() is the tile key and getTileX() is a type code compared with the tile status.
 */
package com.nhn.android.maps.opt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nhn.android.maps.mapcore.NMapTileData;
import com.nhn.android.maps.maplib.NGPoint;

import java.io.InputStream;

public class TileDataProcessor implements NMapTileData.Callback {
	private final MapTileController tileController;
	private final BitmapScaler bitmapScaler;
	private final Paint paint = new Paint();
	/**
	 * Only message code 0 is sent. A request with no bitmap sets a still-requested tile to state
	 * 8, and a bitmap the tile does not take is recycled.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			boolean handled = false;
			if (message.what == 0) {
				if (message.obj instanceof NMapTileData) {
					NMapTileData tileData = (NMapTileData) message.obj;
					MapTile tile = tileController.getTileByKey(tileData
							.getTileY());
					Bitmap bitmap = tileData.getBitmap();
					if (bitmap != null) {
						if (!applyTile(tile, bitmap, tileData.getTileX())) {
							tileData.recycleBitmap();
						}
					} else {
						if (tile != null && tile.isStateRequested()) {
							tile.setState(8);
						}
					}
					handled = true;
				}
			}
			return handled;
		}
	});

	public TileDataProcessor(MapTileController controller, BitmapScaler scaler) {
		this.tileController = controller;
		this.bitmapScaler = scaler;
		// 204 of 255 is about 80% opacity. It is used only when compositing requests whose x value
		// is 3.
		this.paint.setAlpha(204);
	}

	/**
	 * Type 6 is drawable only in single-bitmap mode, and 3, 4 and 5 always are. Any other type,
	 * such as 2, is stored without compositing.
	 */
	private boolean isDrawableType(int type) {
		if (type == 6) {
			return MapTile.isSingleBitmapMode();
		} else if (type == 3 || type == 4 || type == 6 || type == 5) {
			return true;
		}
		return false;
	}

	/**
	 * Each status needs its matching size or it becomes 8, which isValidTileType rejects. Status 4
	 * with size 3 stays 4, but status 4 with size 2 becomes 8 and the data is dropped. Status 2 is
	 * compared with computeTileIndex.
	 */
	private int adjustTileType(int type, int size) {
		if (type == 3 && size != 2) {
			type = 8;
		} else if (type == 4 && size != 3) {
			type = 8;
		} else if (type == 6 && size != 4) {
			type = 8;
		} else if (type == 5 && size != 5) {
			type = 8;
		} else if (type == 2 && size != tileController.computeTileIndex()) {
			type = 8;
		}

		return type;
	}

	private boolean isValidTileType(int type) {
		if (type == 2 || type == 3 || type == 4 || type == 6 || type == 5) {
			return true;
		}
		return false;
	}

	public void processData(InputStream inputStream, int length,
			NMapTileData tileData, int errorCode) {
		if (tileData != null) {
			if (inputStream != null) {
				int tileX = tileData.getTileX();
				NGPoint requested = new NGPoint(-1, -1);
				int type = tileController.getTileStatus(tileData.getTileY(),
						tileX, requested);
				type = adjustTileType(type, tileX);

				// An invalid type ends here without posting a message, so this response changes no
				// tile state.
				if (isValidTileType(type)) {
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
					if (bitmap == null) {
						Log.w("NMapTileDataHandler",
								new StringBuilder()
										.append("processData: retry loading url=")
										.append(tileData.getRequestUrl())
										.toString());
						bitmap = ImageDownloader.loadBitmap(tileData
								.getRequestUrl());
					}

					Bitmap.Config config = MapTile.defaultConfig;
					if (!MapTile.isSingleBitmapMode() && tileX == 4) {
						config = MapTile.fallbackConfig;
					}
					Bitmap scaled = this.bitmapScaler.scaleBitmap(bitmap,
							requested, config);
					// The scaler may return null, the same bitmap or a new one. Only a distinct
					// non-null result replaces the decoded bitmap, which is then recycled.
					if (scaled != null && scaled != bitmap) {
						if (bitmap != null) {
							bitmap.recycle();
						}
						bitmap = scaled;
					}

					if (bitmap != null) {
						storeTile(bitmap, type, tileData);
					} else {
						Log.e("NMapTileDataHandler",
								new StringBuilder()
										.append("processData: imageData failed to decode url=")
										.append(tileData.getRequestUrl())
										.toString());
					}

					handler.sendMessage(Message.obtain(handler, 0, tileData));
				}
			} else {
				// A null stream is still posted, so the handler can set a requested tile to state
				// 8.
				handler.sendMessage(Message.obtain(handler, 0, tileData));
			}
		} else {
			Log.e("NMapTileDataHandler", new StringBuilder()
					.append("processData: tileData is null, errCode=")
					.append(errorCode).toString());
		}
	}

	private void storeTile(Bitmap bitmap, int type, NMapTileData tileData) {
		if (!ValidationUtils.isNotNull(bitmap)) {
			return;
		}

		if (!ValidationUtils.isNotNull(tileData)) {
			return;
		}

		// Drawable types are painted onto the tile's existing bitmap, the decoded copy is
		// recycled, and the request then holds the tile bitmap. If the tile has no bitmap, the
		// request keeps none and the handler treats it as missing.
		if (isDrawableType(type)) {
			Bitmap tileBitmap = tileController.getTileBitmap(tileData
					.getTileY());
			if (tileBitmap != null) {
				Canvas canvas = new Canvas(tileBitmap);
				Paint paint = null;
				if (tileData.getTileX() == 3) {
					paint = this.paint;
				}
				canvas.drawBitmap(bitmap, 0.0F, 0.0F, paint);
				bitmap.recycle();
				bitmap = tileBitmap;
				tileData.setBitmap(bitmap);
			}
		} else {
			tileData.setBitmap(bitmap);
		}
	}

	private void scheduleTile(MapTile tile) {
		if (!ValidationUtils.isNotNull(tile)) {
			return;
		}

		int count = tileController.getOverlayCount();
		// With exactly one overlay, the first enabled overlay is chosen in the order panorama,
		// traffic, bicycle. Otherwise the base tile is refreshed in state 3.
		if (count == 1 && tileController.isPanoramaEnabled()) {
			tile.setState(6);
			tileController.refreshPanoramaTile(tile);
		} else if (count == 1 && tileController.isTrafficEnabled()) {
			tile.setState(4);
			tileController.refreshTrafficTile(tile);
		} else if (count == 1 && tileController.isBicycleEnabled()) {
			tile.setState(5);
			tileController.refreshBicycleTile(tile);
		} else {
			tile.setState(3);
			tileController.refreshTile(tile);
		}
	}

	private void scheduleRetry(MapTile tile) {
		if (!ValidationUtils.isNotNull(tile)) {
			return;
		}

		int count = tileController.getOverlayCount();
		// With two overlays the order is traffic, panorama, bicycle. Otherwise the tile finishes in
		// state 7.
		if (count == 2 && tileController.isTrafficEnabled()) {
			tile.setState(4);
			tileController.refreshTrafficTile(tile);
		} else if (count == 2 && tileController.isPanoramaEnabled()) {
			tile.setState(6);
			tileController.refreshPanoramaTile(tile);
		} else if (count == 2 && tileController.isBicycleEnabled()) {
			tile.setState(5);
			tileController.refreshBicycleTile(tile);
		} else {
			tile.setState(7);
		}
	}

	private boolean matchesType(MapTile tile, int type) {
		if (!ValidationUtils.isNotNull(tile)) {
			return false;
		}

		if ((tile.isStateLoaded() && type == 3)
				|| (tile.isStateAwaitingPanorama() && type == 4)
				|| (tile.isStateReady() && type == 5)) {
			return true;
		}
		return false;
	}

	/**
	 * A tile takes the bitmap in three cases. A requested tile whose type equals computeTileIndex
	 * moves on to overlay requests, or to state 7 when there are no overlays. A loading tile with
	 * type 2 goes to scheduleRetry. Loaded, awaiting-panorama or ready tiles with type 3, 4 or 5
	 * finish at state 7. Only a tile that takes the bitmap is redrawn, and false tells the handler
	 * to recycle the bitmap.
	 */
	private boolean applyTile(MapTile tile, Bitmap bitmap, int type) {
		boolean applied = false;
		if (tile != null) {
			if (tile.isStateRequested()
					&& tileController.computeTileIndex() == type) {
				tile.setBitmap(bitmap);
				if (tileController.getOverlayCount() > 0) {
					scheduleTile(tile);
				} else {
					tile.setState(7);
				}
				applied = true;
			} else if (tile.isStateLoading() && type == 2) {
				tile.setBitmap(bitmap);
				scheduleRetry(tile);
				applied = true;
			} else if (matchesType(tile, type)) {
				tile.setBitmap(bitmap);
				tile.setState(7);
				applied = true;
			}
		}

		if (applied) {
			bitmapScaler.draw(tile);
		}
		return applied;
	}

}
