/*
 * Mutable holder for one position in the tile pyramid, in either of two forms: absolute pixel
 * values, or tile index plus offset, along with a file path. Each setter fills one form, zeroes
 * the other and clears filePath; MapProjection then fills in the missing form in place.
 */
package com.nhn.android.maps.opt;

public class TileCoordinate {
    /* zoom 1 ~ 16까지 */
    public int zoom;
    /* 확대된 피라미드에서의 절대 픽셀 좌표 */
    public int pixelX;
    public int pixelY;
    /* 원본 이미지 타일 좌표 */
    public int tileX;
    public int tileY;
    public int offsetX;
    public int offsetY;
    /**
     * Null after construction and after either setter; MapProjection.computeTileCoord may set it.
     */
    public String filePath;

    public TileCoordinate() {
        filePath = null;
    }

    public TileCoordinate(int zoom, int tileX, int tileY, int offsetX, int offsetY) {
        setFull(zoom, tileX, tileY, offsetX, offsetY);
    }

    public TileCoordinate(int zoom, int pixelX, int pixelY) {
        setPixel(zoom, pixelX, pixelY);
    }

    public void setFull(int zoom, int tileX, int tileY, int offsetX, int offsetY) {
        this.zoom = zoom;
        this.tileX = tileX;
        this.tileY = tileY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.pixelX = 0;
        this.pixelY = 0;
        this.filePath = null;
    }

    public void setPixel(int zoom, int pixelX, int pixelY) {
        this.zoom = zoom;
        this.pixelX = pixelX;
        this.pixelY = pixelY;
        this.tileX = 0;
        this.tileY = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.filePath = null;
    }

}
