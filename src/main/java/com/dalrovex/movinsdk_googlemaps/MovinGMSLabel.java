/*
 * Renders multi-line text into a bitmap that the inherited image renderer places on the map. Each
 * setter stores its value and calls loadImage, which leads to fetchImage drawing each line as a
 * stroked halo with the filled text on top, centring the lines and stacking them top to bottom.
 * Under scaled scaling, overlayScaleFactor enlarges the text, halo and padding by a power of two
 * of the gap between computeMaxZoomLevel and the fixed zoom level, and getCurrentZoom reports that
 * maximum zoom. Under any other scaling, sizes are used as given and the camera zoom is reported.
 */
package com.dalrovex.movinsdk_googlemaps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.geojson.GeoShape;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinFont;
import com.dalrovex.maps.MovinTileStyleRotation;
import com.dalrovex.maps.MovinTileStyleScaling;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

public class MovinGMSLabel extends MovinGMSImageRenderer {

    private static final Logger logger = LoggerFactory.getLogger(MovinGMSLabel.class);

    private static final Typeface defaultTypeface = Typeface.DEFAULT;

    private String text;
    private MovinFont font;
    private int textColor;
    private int textHaloColor;
    private double textHaloWidth;

    /**
     * Shared defaults for both public constructors: a 4.0 font in the default typeface, black text
     * with a white halo of width 1.0, rotated rotation and fixed scaling.
     */
    private MovinGMSLabel() {
        this.font = new MovinFont(defaultTypeface, 4.0);
        this.textColor = Color.BLACK;
        this.textHaloColor = Color.WHITE;
        this.textHaloWidth = 1.0;

        setRotation(MovinTileStyleRotation.MovinTileStyleRotationRotated);
        setScaling(MovinTileStyleScaling.MovinTileStyleScalingFixed);
    }

    public MovinGMSLabel(final MovinSupportMapFragment mapFragment, final GeoLatLng position, final double floor, final GeoShape bounds) {
        this();
        setPosition(position);
        setBounds(bounds);
        setFloor(floor);
        setMapFragment(mapFragment);
    }

    /**
     * Same as the four-argument constructor, then applies the bearing once the map fragment is
     * set.
     */
    public MovinGMSLabel(final MovinSupportMapFragment mapFragment, final GeoLatLng position, final double floor, final float bearing, final GeoShape bounds) {
        this(mapFragment, position, floor, bounds);
        setBearing(bearing);
    }

    public String getText() {
        return text;
    }

    public void setText(final String text) {
        this.text = text;
        loadImage();
    }

    public MovinFont getFont() {
        return font;
    }

    /**
     * The passed font object itself has its size doubled, so a font of size 6 is drawn at 12 and
     * getFont then reports 12.
     */
    public void setFont(final MovinFont font) {
        this.font = font;
        font.setFontSize(font.getFontSize() * 2.0);
        loadImage();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(final int textColor) {
        this.textColor = textColor;
        loadImage();
    }

    public int getTextHaloColor() {
        return textHaloColor;
    }

    public void setTextHaloColor(final int textHaloColor) {
        this.textHaloColor = textHaloColor;
        loadImage();
    }

    public double getTextHaloWidth() {
        return textHaloWidth;
    }

    /**
     * The stored width is twice the argument, so 1.5 is kept and returned by getTextHaloWidth as
     * 3.0. It pads every side of each line and is the stroke width of the halo.
     */
    public void setTextHaloWidth(final float textHaloWidth) {
        this.textHaloWidth = textHaloWidth * 2.0;
        loadImage();
    }

    @Override
    public void setFixedZoomLevel(float zoomLevel) {
        // Under scaled scaling, where the fixed zoom level sets the scale factor, a changed fixed
        // zoom level forces a redraw. An unchanged value does nothing.
        if (zoomLevel == getFixedZoomLevel()) return;
        // The new level is stored before redrawing so that overlayScaleFactor reads it.
        super.setFixedZoomLevel(zoomLevel);
        if (getScaling() == MovinTileStyleScaling.MovinTileStyleScalingScaled) {
            loadImage();
        }
    }

    @Override
    public void setScaling(final MovinTileStyleScaling scaling) {
        if (getScaling() == scaling) return;
        // Only scaled mode changes what fetchImage draws, so a redraw is needed only when entering
        // or leaving it. Switching between two other modes keeps the same bitmap.
        boolean reload = getScaling() == MovinTileStyleScaling.MovinTileStyleScalingScaled || scaling == MovinTileStyleScaling.MovinTileStyleScalingScaled;
        super.setScaling(scaling);
        if (reload) {
            loadImage();
        }
    }

    @Override
    final float getCurrentZoom() throws WrappedException {
        try {
            if (getScaling() == MovinTileStyleScaling.MovinTileStyleScalingScaled) {
                return computeMaxZoomLevel();
            } else {
                return getMapFragment().getCameraPosition().zoom;
            }
        } catch (NullPointerException ex) {
            throw new WrappedException(ex);
        }
    }

    @Override
    final void fetchImage(final GetDataListener<Bitmap> listener) {
        try {
            final MovinSupportMapFragment mapFragment = getMapFragment();
            // No fragment, no map layer, or null or empty text reports a null bitmap with no
            // error.
            if (mapFragment == null || mapFragment.getMovinMapLayer() == null || getText() == null || getText().length() == 0) {
                listener.onGetData(null, null);
                return;
            }

            // split drops trailing empty strings, so text made only of newlines yields no lines
            // and ends at the empty-bounds check below.
            final String[] lines = getText().split("\n");
            final Rect[] lineRectsRaw = new Rect[lines.length];
            Rect boundingRect = null;

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTypeface(getFont().getFontStyle());

            final float scaleFactor = overlayScaleFactor();
            textPaint.setTextSize(scaleFactor * (float) getFont().getFontSize());

            for (int i = 0; i < lines.length; ++i) {
                final String line = lines[i];
                final Rect lineRectRaw = new Rect();

                // Bounds are measured with the baseline at the origin, so top is negative (above
                // the baseline) and bottom is the descent.
                textPaint.getTextBounds(line, 0, line.length(), lineRectRaw);

                final float halo = getScaling() == MovinTileStyleScaling.MovinTileStyleScalingScaled ? scaleFactor : 1f;
                // Padding is the halo width times the scale factor (in scaled mode only), rounded
                // up; e.g. width 3.0 at factor 4 pads 12 pixels per side.
                final int halowidth = (int) Math.ceil(getTextHaloWidth() * halo);

                lineRectRaw.bottom += halowidth;
                lineRectRaw.top -= halowidth;
                lineRectRaw.left -= halowidth;
                lineRectRaw.right += halowidth;

                if (i > 0) { // Add extra 20% line spacing
                    // The extra space uses the font size, not the scaled text size: at size 12, a
                    // top of -10 becomes (int)(-12.4) = -12, two more pixels.
                    lineRectRaw.top = (int) (lineRectRaw.top - getFont().getFontSize() * 0.2);
                }

                lineRectsRaw[i] = lineRectRaw;

                // The box starts as a copy of the first line. Later lines widen it to the
                // outermost left and right edges and add their full height to the bottom, so its
                // height is the sum of all line heights.
                if (boundingRect == null) {
                    boundingRect = new Rect(lineRectRaw.left, lineRectRaw.top, lineRectRaw.right, lineRectRaw.bottom);
                } else {
                    boundingRect.left = Math.min(boundingRect.left, lineRectRaw.left);
                    boundingRect.right = Math.max(boundingRect.right, lineRectRaw.right);
                    boundingRect.bottom += lineRectRaw.height();
                }
            }

            // Covers an empty array from split and zero-size text, since Bitmap.createBitmap
            // rejects zero dimensions.
            if (boundingRect == null || boundingRect.width() == 0 || boundingRect.height() == 0) {
                listener.onGetData(null, null);
                return;
            }

            Bitmap image = Bitmap.createBitmap(boundingRect.width(), boundingRect.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);

            int currentYOffset = 0;

            for (int i = 0; i < lines.length; ++i) {
                final String line = lines[i];
                final Rect lineRect = lineRectsRaw[i];
                // Subtracting the box's left edge shifts the glyph extents to start at x 0, and
                // half the spare width centres narrower lines. E.g. a single line spanning -3 to
                // 97 gives width 100 and xOffset 3, putting its left edge at pixel 0.
                final int xOffset = boundingRect.width() - boundingRect.right
                        + (boundingRect.width() - lineRect.width()) / 2;

                // Adds -top, which puts the baseline at the ascent plus padding below the line's
                // top; e.g. top -14 puts the baseline 14 pixels down.
                currentYOffset += lineRect.height() - lineRect.bottom;

                // The halo is a stroke of the same text drawn before the fill, so the fill covers
                // the stroke's inner half and only the outer rim shows. A zero width or a halo
                // colour with zero alpha skips it.
                if (getTextHaloWidth() > 0.0 && Color.alpha(textHaloColor) != Color.TRANSPARENT) {
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(getTextHaloColor());

                    float textHaloWidth = (float) getTextHaloWidth();
                    if (getScaling() == MovinTileStyleScaling.MovinTileStyleScalingScaled) {
                        textHaloWidth *= scaleFactor;
                    }
                    paint.setStrokeWidth(textHaloWidth);
                    paint.setTypeface(getFont().getFontStyle());
                    paint.setTextSize(scaleFactor * (float) getFont().getFontSize());

                    canvas.drawText(line, xOffset, currentYOffset, paint);
                }

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(getTextColor());
                paint.setTypeface(getFont().getFontStyle());
                paint.setTextSize(scaleFactor * (float) getFont().getFontSize());

                canvas.drawText(line, xOffset, currentYOffset, paint);
                // The next line starts below this line's descent and halo.
                currentYOffset += lineRect.bottom;
            }

            listener.onGetData(image, null);
        } catch (NullPointerException | WrappedException ex) {
            // Any NullPointerException, or a WrappedException from the zoom helpers, is passed to
            // the listener with a null bitmap instead of being thrown.
            listener.onGetData(null, ex);
        }
    }

    // overlayScaleFactor requires the maximum zoom level that shall be used for scaled markers
    private float computeMaxZoomLevel() throws WrappedException {
        // Starts from the map layer's maximum zoom, or 0 without a layer, and lowers it to this
        // renderer's own maximum when that is positive and smaller. Layer 21 with own 19 gives 19,
        // while own 0 keeps 21.
        float maxZoom;
        try {
            if (getMapFragment().getMovinMapLayer() != null) {
                maxZoom = getMapFragment().getMovinMapLayer().getMaxZoomLevel();
            } else {
                maxZoom = 0f;
            }
        }catch (NullPointerException e) {
            throw new WrappedException(e);
        }

        if(getMaxZoomLevel() > 0 && getMaxZoomLevel() < maxZoom) {
            maxZoom = getMaxZoomLevel();
        }

        return maxZoom;
    }

    // overlayScaleFactor returns the scaling factor for textSize and haloWidth
    private float overlayScaleFactor() throws WrappedException {
        // By default 1, since if the marker is unscaled, the textSize and haloWidth should not change
        float factor = 1.0f;

        // Only scaled mode enlarges the text. The factor is 2 raised to the gap between
        // computeMaxZoomLevel and the fixed zoom level, so 20 and 17 give 8. Gaps under 1 keep 1,
        // and a fractional gap gives a fractional factor, e.g. 2.5 gives about 5.66.
        if (getScaling() == MovinTileStyleScaling.MovinTileStyleScalingScaled) {
            final float upperZoomThreshold = computeMaxZoomLevel();
            final float zoom = (upperZoomThreshold - getFixedZoomLevel());
            if (zoom >= 1.0f) {
                factor = (float) Math.pow(2, zoom);
            }
        }
        return factor;
    }

}
