/*
 * Encodes an Android Bitmap as an uncompressed 24-bit BMP held in memory. generateBitmap sizes one
 * array for the 54-byte header plus the padded rows, fills the header fields through putInt, then
 * copies each row of pixels as blue, green and red bytes. Alpha is dropped, and the compression
 * field stays zero.
 */
package com.solvilio.dataman.sdk;

import android.graphics.Bitmap;

/**
 * Writes a bitmap as a 24-bit BMP file.
 */
class BitmapGenerator {
    private static final int HEADER_SIZE = 54;

    /**
     * Returns the bytes of a BMP file of the bitmap. With bottomUp the rows are stored from the
     * bottom one up (a positive height), otherwise from the top one down (a negative height).
     */
    static byte[] generateBitmap(Bitmap bitmap, boolean bottomUp) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each row is padded to a multiple of 4 bytes.
        int rowSize = (width * 3 + 3) & ~3;
        int imageSize = rowSize * height;
        byte[] bmp = new byte[HEADER_SIZE + imageSize];

        bmp[0] = 'B';
        bmp[1] = 'M';
        putInt(bmp, 2, HEADER_SIZE + imageSize);
        putInt(bmp, 10, HEADER_SIZE);
        putInt(bmp, 14, 40);
        putInt(bmp, 18, width);
        putInt(bmp, 22, bottomUp ? height : -height);
        bmp[26] = 1;
        bmp[28] = 24;
        putInt(bmp, 34, imageSize);
        putInt(bmp, 38, 2835);
        putInt(bmp, 42, 2835);

        int[] pixels = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            // With bottomUp, source row 0 goes into the last stored row; for height 3, y = 0 lands
            // at row index 2.
            int rowStart = HEADER_SIZE + rowSize * (bottomUp ? height - 1 - y : y);
            for (int x = 0; x < width; x++) {
                // getPixels gives ARGB ints with blue in the low byte, so the bytes go blue,
                // green, red, the order BMP stores.
                bmp[rowStart + x * 3] = (byte) pixels[x];
                bmp[rowStart + x * 3 + 1] = (byte) (pixels[x] >> 8);
                bmp[rowStart + x * 3 + 2] = (byte) (pixels[x] >> 16);
            }
        }
        return bmp;
    }

    /**
     * Little-endian, low byte first, as every multi-byte BMP header field is.
     */
    private static void putInt(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 3] = (byte) (value >> 24);
    }
}
