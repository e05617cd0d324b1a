/*
 * Produces a resized copy of a tile bitmap using a scale factor that synchronized accessors share
 * across threads. It can also crop the source to a half-width, half-height window chosen by an
 * offset. Subclasses supply the drawing and decide whether the scale is corrected for bitmap
 * width.
 */
package com.nhn.android.maps.opt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.nhn.android.maps.maplib.NGPoint;

public abstract class BitmapScaler {
    private float scale = 1.0F;
    private final RectF dstRect = new RectF();

    public abstract void draw(MapTile tile);

    public synchronized void setScale(float scale) {
        this.scale = scale;
    }

    public synchronized float getScale() {
        return this.scale;
    }

    public Bitmap scaleBitmap(Bitmap bitmap, NGPoint offset, Bitmap.Config config) {
        if (bitmap == null)
            return bitmap;

        float scale = getScale();
        // When density-scaled, the scale is divided by width/256, so a 512-wide bitmap at scale 2
        // ends up at scale 1.
        if (isDensityScaled())
            scale /= 1.0F * bitmap.getWidth() / 256.0F;

        // The original bitmap is returned unchanged when the scale is about 1 and the offset is
        // absent or has a negative coordinate; an offset with both coordinates at 0 or above
        // always forces a new bitmap.
        if ((MathUtils.isNearlyEqual(scale, 1.0F)) && ((offset == null) || (offset.px <= -1) || (offset.py <= -1)))
            return bitmap;

        int nw = (int) (bitmap.getWidth() * scale);
        int nh = (int) (bitmap.getHeight() * scale);
        Bitmap.Config ncfg = bitmap.getConfig();
        if (ncfg == null) {
            ncfg = config;
        }

        Bitmap out = Bitmap.createBitmap(nw, nh, ncfg);
        Canvas canvas = new Canvas(out);
        Rect srcRect = null;
        // Crop example: a 256×256 bitmap with offset (64, 32) reads left 64, right 192, top 96,
        // bottom 224, so py counts upward from the vertical middle.
        if ((offset != null) && (offset.px > -1) && (offset.py > -1)) {
            srcRect = new Rect();
            srcRect.top = (bitmap.getHeight() / 2 - offset.py);
            srcRect.bottom = (srcRect.top + bitmap.getHeight() / 2);
            srcRect.left = offset.px;
            srcRect.right = (srcRect.left + bitmap.getWidth() / 2);
        }

        this.dstRect.set(0.0F, 0.0F, nw, nh);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, srcRect, this.dstRect, paint);
        return out;
    }

    public abstract boolean isDensityScaled();
}
