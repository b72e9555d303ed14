// Stand-in for the printer vendor's ImageLoader: loads an image (file path via BitmapFactory, or a
// Bitmap) into a brightness array pixels[y][x] (0 black .. 255 white, transparency over white),
// and gives the threshold below which a pixel prints black. Only the members ESCPOSPrinter calls.
package com.norvazo.jpos.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

public class ImageLoader {
    /** Pixels darker than this (brightness < 128) print black. */
    private static final int THRESHOLD = 128;

    public ImageLoader() {
    }

    /** Returns the brightness array of the image file, or null if it cannot be decoded. */
    public int[][] imageLoad(String filePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        return getByteArray(bitmap);
    }

    /** Returns the brightness array of the bitmap, or null for a null bitmap. */
    public int[][] getByteArray(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        int[][] pixels = new int[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int a = Color.alpha(c);
                int lum = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                pixels[y][x] = (lum * a + 255 * (255 - a)) / 255;
            }
        }
        return pixels;
    }

    public int getThresHoldValue() {
        return THRESHOLD;
    }
}
