// Stand-in for the printer vendor's MobileImageConverter: turns a brightness array pixels[y][x]
// into 1-bit raster data for GS v 0 (rows of ceil(width/8) bytes, MSB leftmost, 1 = black where
// brightness < threshold) and gives the xL/xH (bytes per row) and yL/yH (rows) of the last image.
package com.norvazo.jpos.image;

public class MobileImageConverter {
    private int xL, xH, yL, yH;

    public MobileImageConverter() {
    }

    public byte[] convertBitImage(int[][] pixels, int threshold) {
        int height = pixels.length;
        int width = height > 0 ? pixels[0].length : 0;
        int bytesPerRow = (width + 7) / 8;
        byte[] data = new byte[bytesPerRow * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (pixels[y][x] < threshold) {
                    data[y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        xL = bytesPerRow % 256;
        xH = bytesPerRow / 256;
        yL = height % 256;
        yH = height / 256;
        return data;
    }

    public int getxL() {
        return xL;
    }

    public int getxH() {
        return xH;
    }

    public int getyL() {
        return yL;
    }

    public int getyH() {
        return yH;
    }
}
