/*
 * Converts between longitude/latitude degrees, integer map points and a tiled zoom pyramid, and
 * measures straight-line distances between ellipsoid points. latLonToPoint runs a transverse
 * Mercator series forward and pointToGeoPoint inverts it, both using ellipsoid and meridian-arc
 * constants that the static block derives once at class load. Points split into 256-unit tiles
 * plus offsets. computeTileCoord and computePixelOffset map between absolute pyramid pixels and
 * per-zoom tile indices through the span table, and computeTileCoord can also build a tile file
 * path. All state is static and is set when the class loads.
 */
package com.nhn.android.maps.opt;

import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.maplib.NGeoPoint;

import java.util.Formatter;

public class MapProjection {
    public static final PixelSize TILE_SIZE = new PixelSize(256, 256);
    public static final NGeoPoint MIN_GEO_POINT = new NGeoPoint(120.0, 31.0);
    public static final NGeoPoint MAX_GEO_POINT = new NGeoPoint(139.0, 43.0);
    public static final NGPoint MIN_POINT = new NGPoint(342830384, 142479225);
    public static final NGPoint MAX_POINT = new NGPoint(359377608, 156191544);
    /**
     * Tile columns and rows per zoom, indexed by zoom - 1; both double at each level, from 4×3 at
     * zoom 1 to 131072×98304 at zoom 16.
     */
    static final int[][] ZOOM_TILE_SIZES = { { 4, 3 }, { 8, 6 }, { 16, 12 }, { 32, 24 }, { 64, 48 }, { 128, 96 },
            { 256, 192 }, { 512, 384 }, { 1024, 768 }, { 2048, 1536 }, { 4096, 3072 }, { 8192, 6144 },
            { 16384, 12288 }, { 32768, 24576 }, { 65536, 49152 }, { 131072, 98304 } };
    /**
     * Pyramid-pixel width of one tile per zoom, indexed by zoom - 1 and halving each level; span
     * times column count is 20971520 at every zoom, e.g. 5242880 × 4 and 160 × 131072.
     */
    static final int[] ZOOM_TILE_SPANS = { 5242880, 2621440, 1310720, 655360, 327680, 163840, 81920, 40960, 20480,
            10240, 5120, 2560, 1280, 640, 320, 160 };
    /**
     * Projection parameters, assigned in the static block; the two angles are in radians because
     * latLonToPoint subtracts CENTRAL_MERIDIAN from a radian longitude.
     */
    private static double CENTRAL_MERIDIAN;
    private static double LATITUDE_ORIGIN;
    private static double SCALE_FACTOR;
    private static double FALSE_EASTING;
    private static double FALSE_NORTHING;
    private static double A_SQUARED;
    private static double B_SQUARED;
    private static double SECOND_ECCENTRICITY_SQ;
    private static double ECCENTRICITY_SQ;
    private static double MERIDIAN_COEF_0;
    private static double MERIDIAN_COEF_2;
    private static double MERIDIAN_COEF_4;
    private static double MERIDIAN_COEF_6;
    private static double MERIDIAN_ARC_AT_ORIGIN;

    static {
        CENTRAL_MERIDIAN = 2.2252947962927703D;
        LATITUDE_ORIGIN = 0.6632251157578453D;
        SCALE_FACTOR = 0.9996D;
        FALSE_EASTING = 1000000D;
        FALSE_NORTHING = 2000000D;
        A_SQUARED = 4.0680631590769E13D;
        B_SQUARED = 4.040829998332806E13D;
        // Second and first eccentricity squared come from the squared semi-axes; the meridian
        // coefficients below are derived from ECCENTRICITY_SQ, so these assignments must come
        // first.
        SECOND_ECCENTRICITY_SQ = (A_SQUARED - B_SQUARED) / B_SQUARED;
        ECCENTRICITY_SQ = (A_SQUARED - B_SQUARED) / A_SQUARED;
        MERIDIAN_COEF_0 = meridianCoefficient0(ECCENTRICITY_SQ);
        MERIDIAN_COEF_2 = meridianCoefficient2(ECCENTRICITY_SQ);
        MERIDIAN_COEF_4 = meridianCoefficient4(ECCENTRICITY_SQ);
        MERIDIAN_COEF_6 = meridianCoefficient6(ECCENTRICITY_SQ);
        // Meridian arc from the equator to the origin latitude in metres; latLonToPoint subtracts
        // it and pointToGeoPoint adds it back, so northing is measured from that latitude.
        MERIDIAN_ARC_AT_ORIGIN = 6378137D * meridianArc(MERIDIAN_COEF_0, MERIDIAN_COEF_2, MERIDIAN_COEF_4,
                MERIDIAN_COEF_6, LATITUDE_ORIGIN);
    }

    /**
     * The comparisons are strict, so a point exactly on an edge, such as longitude 120.0, counts
     * as outside.
     */
    public static boolean isInGeoBounds(double longitude, double latitude) {
        return longitude > MIN_GEO_POINT.getLongitude() && longitude < MAX_GEO_POINT.getLongitude()
                && latitude > MIN_GEO_POINT.getLatitude() && latitude < MAX_GEO_POINT.getLatitude();
    }

    /**
     * Strict comparisons here too: a coordinate equal to MIN_POINT or MAX_POINT is out of bounds.
     */
    public static boolean isInPointBounds(int pixelX, int pixelY) {
        return pixelX > MIN_POINT.px && pixelX < MAX_POINT.px && pixelY > MIN_POINT.py && pixelY < MAX_POINT.py;
    }

    /**
     * The range 1..16 matches the sixteen rows of ZOOM_TILE_SIZES and ZOOM_TILE_SPANS.
     */
    public static boolean isValidZoom(int level) {
        return level >= 1 && level <= 16;
    }

    public static int getMaxZoomLevel() {
        return 14;
    }

    public static int getMinZoomLevel() {
        return 1;
    }

    public static synchronized boolean isPending(int state1, int state2) {
        return false;
    }

    public static boolean isValidZoomRange(int startZoom, int endZoom) {
        return startZoom <= endZoom && isValidZoom(startZoom) && isValidZoom(endZoom);
    }

    /**
     * For example, 0 becomes 1 and 20 becomes 16, so the result can always index the zoom tables.
     */
    public static int clampZoom(int zoom) {
        if (zoom < 1) {
            zoom = 1;
        }

        if (zoom > 16) {
            zoom = 16;
        }

        return zoom;
    }

    /**
     * A tile index times 256, so tile 3 starts at 768; tileToPixelY does the same for rows.
     */
    public static int tileToPixelX(int tileIndex) {
        return tileIndex * 256;
    }

    public static int tileToPixelY(int tileIndex) {
        return tileIndex * 256;
    }

    public static PixelSize getTileSize() {
        return TILE_SIZE;
    }

    /**
     * Whole map extent at a zoom, e.g. zoom 1 gives 1024×768; a zoom outside 1..16 throws
     * ArrayIndexOutOfBoundsException in getTileWidth.
     */
    public static PixelSize getMapSizeForZoom(int zoom) {
        return new PixelSize(getTileWidth(zoom) * 256, getTileHeight(zoom) * 256);
    }

    /**
     * Inverse of pointToTileCoord: the tile index times 256 plus the offset.
     */
    public static NGPoint tileCoordToPoint(TileCoordinate coord) {
        return new NGPoint(coord.tileX * 256 + coord.offsetX, coord.tileY * 256 + coord.offsetY);
    }

    /**
     * The three-argument constructor goes through setPixel, so tileX and tileY are taken as
     * pyramid pixel positions. computeTileCoord splits them into tile index and offset, and no
     * file path is built because imageType is null.
     */
    public static NGPoint tileToPoint(int zoom, int tileX, int tileY) {
        TileCoordinate coord = new TileCoordinate(zoom, tileX, tileY);
        coord = computeTileCoord(coord, null);
        return tileCoordToPoint(coord);
    }

    /**
     * Splits on 256 with Java's truncating division: px 600 gives tileX 2 and offsetX 88, while px
     * -10 gives tileX 0 and offsetX -10. The zoom is only stored here.
     */
    public static TileCoordinate pointToTileCoord(int zoom, NGPoint point) {
        TileCoordinate coord = new TileCoordinate();
        coord.zoom = zoom;
        coord.tileX = point.px / 256;
        coord.tileY = point.py / 256;
        coord.offsetX = point.px - coord.tileX * 256;
        coord.offsetY = point.py - coord.tileY * 256;
        return coord;
    }

    /**
     * Only the second step depends on zoom: it maps the 256-unit tile and offset into absolute
     * pyramid pixels through that zoom's span.
     */
    public static NGPoint pointToPixel(NGPoint point, int zoom) {
        TileCoordinate coord = pointToTileCoord(zoom, point);
        coord = computePixelOffset(coord);
        NGPoint pixelPoint = new NGPoint(coord.pixelX, coord.pixelY);
        return pixelPoint;
    }

    public static NGPoint geoToPoint(NGeoPoint geoPoint) {
        return latLonToPoint(geoPoint.longitude, geoPoint.latitude);
    }

    public static NGeoPoint pointToGeo(NGPoint point) {
        return pointToGeoPoint(point.px, point.py);
    }

    public static NGPoint latLonToPoint(double longitude, double latitude) {
        // Degrees become radians through π/180, and the longitude difference from the central
        // meridian is wrapped once by normalizeAngle before the series uses it.
        double longitudeRad = longitude * 0.017453292519943295D;
        double latitudeRad = latitude * 0.017453292519943295D;
        double longitudeDiffRad = normalizeAngle(longitudeRad - CENTRAL_MERIDIAN);
        double sinLatitude = Math.sin(latitudeRad);
        double cosLatitude = Math.cos(latitudeRad);
        double nu = longitudeDiffRad * cosLatitude;
        double longitudePowered2 = Math.pow(nu, 2D);
        double etaSq = SECOND_ECCENTRICITY_SQ * Math.pow(cosLatitude, 2D);
        double tanLatitude = Math.tan(latitudeRad);
        double tanLatitudePowered2 = Math.pow(tanLatitude, 2D);
        // Prime-vertical radius of curvature N = a / √(1 − e² sin²φ) with a = 6378137 m, shared by
        // both series below.
        double radiusOfCurvature = 6378137D / Math.sqrt(1.0D - ECCENTRICITY_SQ * Math.pow(sinLatitude, 2D));
        double trueDistanceToLatitude = 6378137D
                * meridianArc(MERIDIAN_COEF_0, MERIDIAN_COEF_2, MERIDIAN_COEF_4, MERIDIAN_COEF_6, latitudeRad);
        // Easting series in powers of nu up to fifth order, scaled by SCALE_FACTOR and shifted by
        // FALSE_EASTING.
        double easting = SCALE_FACTOR
                * radiusOfCurvature
                * nu
                * (1.0D + longitudePowered2
                        / 6D
                        * ((1.0D - tanLatitudePowered2 + etaSq) + longitudePowered2
                                / 20D
                                * (5D - 18D * tanLatitudePowered2 + Math.pow(tanLatitudePowered2, 2D) + 72D * etaSq
                                        - 58D * SECOND_ECCENTRICITY_SQ))) + FALSE_EASTING;
        // Northing is the meridian arc relative to the origin latitude plus even-order terms in
        // nu, scaled and then shifted by FALSE_NORTHING.
        double northing = SCALE_FACTOR
                * ((trueDistanceToLatitude - MERIDIAN_ARC_AT_ORIGIN)
                        + radiusOfCurvature
                        * tanLatitude
                        * (longitudePowered2
                                * (0.5D + longitudePowered2
                                        / 24D
                                        * ((5D - tanLatitudePowered2 + 9D * etaSq + 4D * Math.pow(etaSq, 2D))
                                                + longitudePowered2
                                                        / 30D
                                                        * (61D - 58D * tanLatitudePowered2
                                                                + Math.pow(tanLatitudePowered2, 2D) + 600D * etaSq - 330D
                                                                * SECOND_ECCENTRICITY_SQ)))))
                + FALSE_NORTHING;
        // Metres are multiplied by 10 and offset, and the int cast truncates toward zero, so
        // anything below a tenth of a unit is dropped and a round trip can shift by that much.
        return new NGPoint((int) (easting * 10 + 340000000), (int) (northing * 10 + 130000000));
    }

    public static NGeoPoint pointToGeoPoint(int px, int py) {
        // Undoes the scaling and offsets of latLonToPoint, then removes the false easting and
        // northing so both offsets are relative to the central meridian and origin latitude.
        double easting = (px - 340000000) / 10.0;
        double northing = (py - 130000000) / 10.0;
        double eastingOffset = easting - FALSE_EASTING;
        double northingOffset = northing - FALSE_NORTHING;
        // Meridian arc at the foot point equals the origin arc plus the unscaled northing offset;
        // dividing it by 6378137 gives the first latitude guess in radians.
        double meridianArcFromPoint = MERIDIAN_ARC_AT_ORIGIN + northingOffset / SCALE_FACTOR;
        double footLatitude = meridianArcFromPoint / 6378137D;
        double false_latitude = footLatitude;
        boolean latitudeFound = false;
        // iterate the footpoint latitude; give up after seven steps
        for (int i = 0; i <= 6; i++) {
            // Each pass evaluates the arc series at the current estimate and divides by
            // MERIDIAN_COEF_0 to get a new latitude. The difference is applied as the correction,
            // and the loop stops once it is at most 1e-10 rad.
            double trueDistanceToLatitude = footLatitude + MERIDIAN_COEF_2 * Math.sin(2D * false_latitude)
                    - MERIDIAN_COEF_4 * Math.sin(4D * false_latitude) + MERIDIAN_COEF_6
                    * Math.sin(6D * false_latitude);
            double trueDistanceToLatitudeError = trueDistanceToLatitude / MERIDIAN_COEF_0;
            trueDistanceToLatitudeError -= false_latitude;
            false_latitude += trueDistanceToLatitudeError;
            if (Math.abs(trueDistanceToLatitudeError) <= 1.0E-10D) {
                latitudeFound = true;
                break;
            }
        }

        // Without convergence the method returns null, and pointToGeo passes that null on to its
        // caller.
        if (latitudeFound) {
            double sinFalseLatitude = Math.sin(false_latitude);
            double cosFalseLatitude = Math.cos(false_latitude);
            double tanFalseLatitude = Math.tan(false_latitude);
            double etaSq = SECOND_ECCENTRICITY_SQ * Math.pow(cosFalseLatitude, 2D);
            double etaSqPow4 = Math.pow(etaSq, 2D);
            double tanFalseLatitudePowered2 = Math.pow(tanFalseLatitude, 2D);
            double tanFalseLatitudePowered4 = Math.pow(tanFalseLatitudePowered2, 2D);
            // The term 1 − e² sin²φ is computed once because both the prime-vertical radius and
            // the meridional radius M = N(1 − e²)/(1 − e² sin²φ) use it.
            double oneMinusESqSinFalseLatitudeSq = 1.0D - ECCENTRICITY_SQ * Math.pow(sinFalseLatitude, 2D);
            double radiusOfCurvatureAtFalseLatitude = 6378137D / Math.sqrt(oneMinusESqSinFalseLatitudeSq);
            double meridianRadiusOfCurvatureAtFalseLatitude = (radiusOfCurvatureAtFalseLatitude * (1.0D - ECCENTRICITY_SQ))
                    / oneMinusESqSinFalseLatitudeSq;
            // Easting offset divided by N·k0; the latitude and longitude series below are powers
            // of this ratio.
            double reducedEastingOffsetFromRadiusOfCurvature = eastingOffset
                    / (radiusOfCurvatureAtFalseLatitude * SCALE_FACTOR);
            double reducedEastingOffsetFromRadiusOfCurvaturePow2 = Math.pow(
                    reducedEastingOffsetFromRadiusOfCurvature, 2D);
            double latitude = false_latitude
                    - radiusOfCurvatureAtFalseLatitude
                    * tanFalseLatitude
                    * reducedEastingOffsetFromRadiusOfCurvaturePow2
                    / meridianRadiusOfCurvatureAtFalseLatitude
                    * (0.5D - reducedEastingOffsetFromRadiusOfCurvaturePow2
                            / 24D
                            * (5D + 3D * tanFalseLatitudePowered2 + 10D * etaSq - 4D * etaSqPow4
                                    - 9D * SECOND_ECCENTRICITY_SQ - reducedEastingOffsetFromRadiusOfCurvaturePow2
                                    / 30D
                                    * (61D + 90D * tanFalseLatitudePowered2 + 298D * etaSq + 45D
                                            * tanFalseLatitudePowered4 - 252D * SECOND_ECCENTRICITY_SQ - 3D * etaSqPow4)));
            // The longitude series is divided by the cosine of the foot latitude and added to the
            // central meridian, all in radians.
            double longitude = CENTRAL_MERIDIAN
                    + reducedEastingOffsetFromRadiusOfCurvature
                    * (1.0D - reducedEastingOffsetFromRadiusOfCurvaturePow2
                            / 6D
                            * (1.0D + 2D * tanFalseLatitudePowered2 + etaSq - reducedEastingOffsetFromRadiusOfCurvaturePow2
                                    / 20D
                                    * (5D - 2D * etaSq + 28D * tanFalseLatitudePowered2 - 3D * etaSqPow4 + 8D
                                            * SECOND_ECCENTRICITY_SQ + 24D * tanFalseLatitudePowered4)))
                    / cosFalseLatitude;
            // Wraps once, then converts both angles from radians to degrees with 180/π.
            longitude = normalizeAngle(longitude);
            longitude *= 57.29577951308232D;
            latitude *= 57.29577951308232D;
            return new NGeoPoint(longitude, latitude);
        } else {
            return null;

        }

    }

    public static double distanceBetween(NGeoPoint geoPoint1, NGeoPoint geoPoint2) {
        return distanceMeters(geoPoint1.longitude, geoPoint1.latitude, geoPoint2.longitude, geoPoint2.latitude);
    }

    /**
     * Places each point in earth-centred Cartesian coordinates on the ellipsoid and returns the
     * straight chord between them in metres, not the path along the surface.
     */
    public static double distanceMeters(double longitude1, double latitude1, double longitude2, double latitude2) {
        double a = 6378137D;
        double esq = 0.006694380022918163D;
        double lat1 = latitude1;
        double long1 = longitude1;
        double sLat1 = Math.sin(lat1 * 0.017453292519943295D);
        double cLat1 = Math.cos(lat1 * 0.017453292519943295D);
        double sLong1 = Math.sin(long1 * 0.017453292519943295D);
        double cLong1 = Math.cos(long1 * 0.017453292519943295D);
        double lat2 = latitude2;
        double long2 = longitude2;
        double sLat2 = Math.sin(lat2 * 0.017453292519943295D);
        double cLat2 = Math.cos(lat2 * 0.017453292519943295D);
        double sLong2 = Math.sin(long2 * 0.017453292519943295D);
        double cLong2 = Math.cos(long2 * 0.017453292519943295D);
        double N1 = a / Math.sqrt(1.0D - esq * sLat1 * sLat1);
        double N2 = a / Math.sqrt(1.0D - esq * sLat2 * sLat2);
        double x1 = N1 * cLat1 * cLong1;
        double y1 = N1 * cLat1 * sLong1;
        // z uses N·b²/a², which equals N(1 − e²); the divisor is the same value as A_SQUARED.
        double z1 = N1 * 6356752.3141403D * 6356752.3141403D / 4.0680631590769E13D * sLat1;
        double x2 = N2 * cLat2 * cLong2;
        double y2 = N2 * cLat2 * sLong2;
        double z2 = N2 * 6356752.3141403D * 6356752.3141403D / 4.0680631590769E13D * sLat2;
        double dist = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) + (z1 - z2) * (z1 - z2));
        return dist;
    }

    /**
     * Reads the pyramid pixel fields and overwrites the tile index and offset fields in place;
     * with a null imageType nothing else changes.
     */
    public static TileCoordinate computeTileCoord(TileCoordinate coord, MapTileType imageType) {
        int px = coord.pixelX;
        int py = coord.pixelY;
        int zoom = coord.zoom;
        coord.tileX = getTileXIndex(px, zoom);
        coord.tileY = getTileYIndex(py, zoom);
        coord.offsetX = getTileXOffset(px, zoom);
        coord.offsetY = getTileYOffset(py, zoom);
        if (imageType != null) {
            // Tiles group into directories of 64 per axis, and directories into groups of 16, so
            // tileX 2000 falls in directory 31 of group 1. (tileX + tileY) % 4 picks one of four
            // base-URL indices.
            int dir2 = coord.tileX / 64;
            int dir1 = coord.tileY / 64;
            int group2 = dir2 / 16;
            int group1 = dir1 / 16;
            int serverIndex = (coord.tileX + coord.tileY) % 4;
            // filePath is formatted only when buildTileUrl returns false; zoom 7 and tile (2000,
            // 1500) give the base URL plus "07/00001-00001/00031-00023/02000-01500." and the
            // extension.
            if (!imageType.buildTileUrl(coord, serverIndex)) {
                Formatter formatter = new Formatter();
                formatter
                        .format("%s%02d/%05d-%05d/%05d-%05d/%05d-%05d.%s", imageType.getImageBaseUrl(serverIndex), zoom, group2, group1, dir2, dir1, coord.tileX, coord.tileY,
			imageType.getFileExtension());
                coord.filePath = formatter.toString();
            }
        }
        return coord;
    }

    /**
     * Reverse of computeTileCoord: tile index times span, plus the grid origin, plus the offset
     * rescaled from 256 units to the span. For example, zoom 1, tileX 1 and offsetX 128 give
     * 340901120 + 5242880 + 2621440 = 348765440.
     */
    public static TileCoordinate computePixelOffset(TileCoordinate coord) {
        int tileX = coord.tileX;
        int tileY = coord.tileY;
        int zoom = coord.zoom;
        int offsetX = coord.offsetX;
        int offsetY = coord.offsetY;
        // 340901120 / 141928960 are the x / y origin of the tile grid
        int absPixelX = tileX * getScaleX(zoom) + 340901120 + offsetX * getScaleX(zoom) / 256;
        int tilePixelY = tileY * getScaleY(zoom) + 141928960 + offsetY * getScaleY(zoom) / 256;
        coord.pixelX = absPixelX;
        coord.pixelY = tilePixelY;
        return coord;
    }

    /**
     * Column count for a zoom; like getTileHeight it indexes the table with zoom - 1, so only
     * 1..16 are accepted.
     */
    public static int getTileWidth(int zoom) {
        return ZOOM_TILE_SIZES[zoom - getMinZoomLevel()][0];
    }

    public static int getTileHeight(int zoom) {
        return ZOOM_TILE_SIZES[zoom - getMinZoomLevel()][1];
    }

    /**
     * Searches the given latitude for a longitude whose distance from the start equals
     * desiredDistance metres. It starts 0.01° east and rescales the offset by desired/current up
     * to five times, returning early within 1 m or else the last estimate. If 0.01° measures 900 m
     * and 1800 m is wanted, the next guess is 0.02° east.
     */
    public static double solveLongitudeForDistance(double startLongitude, double latitude, float desiredDistance) {
        double longitude = startLongitude + 0.009999999776482582D;
        int count = 5;
        do {
            double currentDistance = distanceMeters(startLongitude, latitude, longitude, latitude);
            if (Math.abs(currentDistance - desiredDistance) < 1.0D)
                return longitude;
            longitude = startLongitude + ((longitude - startLongitude) * desiredDistance) / currentDistance;
        } while (--count > 0);
        return longitude;
    }

    /**
     * X and Y share one span table, so a tile covers the same pyramid width and height.
     */
    private static int getScaleX(int zoom) {
        return ZOOM_TILE_SPANS[zoom - 1];
    }

    private static int getScaleY(int zoom) {
        return ZOOM_TILE_SPANS[zoom - 1];
    }

    /**
     * Measured from the grid origin with truncating division, so a position 100 left of the origin
     * at zoom 16 gives -100 / 160 = 0.
     */
    private static int getTileXIndex(int px, int zoom) {
        return (px - 340901120) / getScaleX(zoom);
    }

    private static int getTileYIndex(int py, int zoom) {
        return (py - 141928960) / getScaleY(zoom);
    }

    /**
     * relativePx % tileSpan stays below 5242880, so 256 times it stays under Integer.MAX_VALUE. At
     * zoom 16, relative 400 gives 400 % 160 = 80, so offset 128. A negative relative position
     * gives a negative offset.
     */
    private static int getTileXOffset(int px, int zoom) {
        int relativePx = px - 340901120;
        int tileSpan = getScaleX(zoom);
        return 256 * (relativePx % tileSpan) / tileSpan;
    }

    private static int getTileYOffset(int py, int zoom) {
        int relativePy = py - 141928960;
        int tileSpan = getScaleY(zoom);
        return 256 * (relativePy % tileSpan) / tileSpan;
    }

    /**
     * Wraps only once: 4 rad becomes about -2.283, exactly π becomes -π, and inputs beyond ±3π
     * stay out of range.
     */
    private static double normalizeAngle(double angle) {
        return Math.abs(angle) < 3.1415926535897931D ? angle : angle - getSign(angle) * 3.1415926535897931D * 2D;
    }

    /**
     * Zero counts as positive.
     */
    private static int getSign(double x) {
        return x < 0.0D ? -1 : 1;
    }

    /**
     * This and the next three methods give the e²-series coefficients of meridian arc length,
     * truncated at the e⁶ term, that meridianArc combines.
     */
    private static double meridianCoefficient0(double eccentricitySq) {
        return 1.0D - 0.25D * eccentricitySq
                * (1.0D + (eccentricitySq / 16D) * (3D + 1.25D * eccentricitySq));
    }

    private static double meridianCoefficient2(double eccentricitySq) {
        return 0.375D * eccentricitySq * (1.0D + 0.25D * eccentricitySq * (1.0D + 0.46875D * eccentricitySq));
    }

    private static double meridianCoefficient4(double eccentricitySq) {
        return 0.05859375D * eccentricitySq * eccentricitySq * (1.0D + 0.75D * eccentricitySq);
    }

    private static double meridianCoefficient6(double eccentricitySq) {
        return eccentricitySq * eccentricitySq * eccentricitySq * 0.011393229166666666D;
    }

    /**
     * Arc length from the equator to the latitude for a unit semi-major axis; callers multiply by
     * 6378137 to get metres.
     */
    private static double meridianArc(double coef0, double coef2, double coef4, double coef6, double latitudeRad) {
        return coef0 * latitudeRad - coef2 * Math.sin(2D * latitudeRad) + coef4 * Math.sin(4D * latitudeRad) - coef6
                * Math.sin(6D * latitudeRad);
    }

}
