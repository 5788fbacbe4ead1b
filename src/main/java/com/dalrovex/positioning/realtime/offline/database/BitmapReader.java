package com.dalrovex.positioning.realtime.offline.database;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the grey images of the positioning database into surfaces.
 */
public class BitmapReader {
    private static final BitmapReader instance = new BitmapReader();

    public static BitmapReader getBitmapReader() {
        return instance;
    }

    /**
     * A bitmap that decoding may reuse for images of at most its size.
     */
    public Object getReusableBitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public ImageSurface createSurface(InputStream in, double offsetX, double offsetY, double interval, int width, int height,
                                      double minValue, double maxValue, Object reusable) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        if (reusable instanceof Bitmap && ((Bitmap) reusable).getAllocationByteCount() >= width * height * 4)
            options.inBitmap = (Bitmap) reusable;
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        if (bitmap == null)
            throw new IOException("Cannot decode the surface image");
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new ImageSurface(pixels, width, height, offsetX, offsetY, interval, minValue, maxValue);
    }
}
