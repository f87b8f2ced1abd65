/*
 * Converts a Bitmap into two 1-bit planes that together encode four gray levels, then returns the
 * black plane followed by the white plane. Each pixel is reduced to a weighted gray value, mapped
 * to one bit per plane, and packed eight pixels to a byte with the first pixel in the top bit.
 * Each row is padded with 1 bits to a whole number of bytes. The planes are also kept in fields,
 * so the getters return null until img2Singlebpp has run, and each later call replaces them.
 */
package com.mirodex.lib_ebadge;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BleImg21bpp {
    private static final String TAG = "BleImg21bpp";

    byte[] black_arr = null;
    byte[] white_arr = null;

    public byte[] img2Singlebpp(Bitmap inputImage) {
        int width = inputImage.getWidth();
        int height = inputImage.getHeight();

        // Each row is rounded up to whole bytes. For a width of 250: 250 / 8.0 = 31.25, which
        // gives 32 bytes per row and a plane of height * 32 bytes.
        int widthInBytes = (int) Math.ceil(width / 8.0);
        int originalImageBufferLength = height * widthInBytes;

        // Sized to the padded width, but only the first width * height entries are filled, one per
        // pixel in row order.
        int[] black_bits = new int[height * widthInBytes * 8];
        int[] white_bits = new int[height * widthInBytes * 8];

        int count = 0;
        // Exactly one branch below runs for every pixel, so white_count always stays equal to
        // count.
        int white_count = count;
        int white_gray = 0;

        for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {

                int pixel = inputImage.getPixel(w, h);



                int R = Color.red(pixel);
                int G = Color.green(pixel);
                int B = Color.blue(pixel);
                // Uses BT.601 luma weights and ignores alpha. The result lies in 0 to 255 and is
                // truncated when cast to int.
                double gray = (R * .299) + (G * .587) + (B * .114);

                // four gray levels encoded as one bit in each of the two planes
                white_gray = (int)gray;
                // Mapping of gray to (black, white) bits: 200 gives (1,1), 150 gives (0,1), 100
                // gives (1,0), and 30 gives (0,0).
                if (white_gray > 192) {
                    black_bits[count] = 1;
                    white_bits[white_count++] = 1;
                }
                else if (white_gray > 128 && white_gray <= 192) {
                    black_bits[count] = 0;
                    white_bits[white_count++] = 1;
                }
                else if (white_gray > 64 && white_gray <= 128) {
                    black_bits[count] = 1;
                    white_bits[white_count++] = 0;
                }
                else if (white_gray <=64) {
                    black_bits[count] = 0;
                    white_bits[white_count++] = 0;
                }
                count++;
            }
        }

        int byteIndex = 0;
        int shiftCount = 0;
        int tmp = 0;

        black_arr = new byte[originalImageBufferLength];
        this.white_arr = new byte[originalImageBufferLength];

        int white_byteIndex = 0;
        int white_tmp = 0;

        int x = 0;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {

                // Each bit is OR'd into the low bit and the value is shifted left. The eighth bit
                // is stored without a shift, so the row's first pixel ends up in bit 7.
                tmp |= black_bits[x];
                white_tmp |= white_bits[x];

                shiftCount++;
                if (shiftCount == 8) {
                    this.black_arr[byteIndex] = (byte)tmp;
                    this.white_arr[white_byteIndex] = (byte)white_tmp;

                    byteIndex++;
                    white_byteIndex++;
                    shiftCount = 0;
                    tmp = 0;
                    white_tmp = 0;
                }
                else {
                    tmp <<=1;
                    white_tmp <<= 1;
                }

                x++;
            }
            // fill the rest of the last byte of the row with 1 bits
            if (shiftCount > 0)
            {
                // At this point tmp has already been shifted once past the last real bit. Trace
                // for width 250: shiftCount is 2 and tmp holds b0 b1 0. Six passes of OR 1 and
                // shift give b0 b1 111111 0, and the >> 1 below drops the extra 0.
                for (int k = 0; k < 8-shiftCount; k++) {
                    tmp |= 1;
                    tmp <<=1;

                    white_tmp |=1;
                    white_tmp <<=1;
                }
                black_arr[byteIndex] = (byte)(tmp >>1);
                byteIndex++;
                shiftCount = 0;
                tmp = 0;

                this.white_arr[white_byteIndex] = (byte)(white_tmp >>1);
                white_byteIndex++;
                white_tmp = 0;
            }
        }

        // The result is 2 * height * widthInBytes bytes long, with the black plane first and the
        // white plane starting at offset black_arr.length.
        byte[] combine = new byte[black_arr.length + this.white_arr.length];
        System.arraycopy(black_arr,0,combine,0         ,black_arr.length);
        System.arraycopy(this.white_arr,0, combine,black_arr.length,this.white_arr.length);

        return combine;
    }

    public static String byteArrayToHexString(byte[] bytes){
        final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns a negative byte into 0 to 255. For example, (byte)0xA5
            // becomes 165, which gives the characters 'A' and '5'.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns the field itself, not a copy, so changes to it alter the stored plane.
     */
    public byte[] getBlackArray()
    {
        return this.black_arr;
    }

    public byte[] getWhiteArray()
    {
        return  this.white_arr;
    }

}
