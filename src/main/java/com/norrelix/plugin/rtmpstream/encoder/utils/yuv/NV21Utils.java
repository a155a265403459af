package com.norrelix.plugin.rtmpstream.encoder.utils.yuv;

import android.graphics.Bitmap;

/**
 * NV21 conversions (BT.601, video range): a w x h NV21 buffer holds w*h luma bytes followed by
 * interleaved V,U bytes, one pair for every 2x2 block of pixels.
 */
public class NV21Utils {

    /**
     * Converts an ARGB_8888 bitmap of exactly width x height to NV21 (width*height*3/2 bytes).
     */
    public static byte[] getNV21(int width, int height, Bitmap bitmap) {
        // The bitmap must cover width x height; getPixels reads rows with a stride of width.
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // With an odd width or height the division rounds down, and the uvIndex + 1 < yuv.length
        // check below keeps the extra chroma pairs from running past the end.
        byte[] yuv = new byte[width * height * 3 / 2];
        int frameSize = width * height;
        int yIndex = 0;
        int uvIndex = frameSize;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int r = (argb[index] >> 16) & 0xff;
                int g = (argb[index] >> 8) & 0xff;
                int b = argb[index] & 0xff;
                // Example: white (255, 255, 255) gives (220 * 255 + 128) >> 8 = 219, plus 16 =
                // 235, the top of video range.
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                yuv[yIndex++] = (byte) clamp(y);
                // One V,U pair per 2x2 block, taken from its top-left pixel.
                if (j % 2 == 0 && i % 2 == 0 && uvIndex + 1 < yuv.length) {
                    // For any grey, r = g = b, the weights sum to zero, so u and v stay at 128.
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    yuv[uvIndex++] = (byte) clamp(v);
                    yuv[uvIndex++] = (byte) clamp(u);
                }
                index++;
            }
        }
        return yuv;
    }

    /**
     * Converts NV21 (the Y plane, then V,U interleaved) to width*height opaque ARGB pixels.
     */
    public static int[] toARGB(byte[] yuv, int width, int height) {
        int frameSize = width * height;
        int[] argb = new int[frameSize];
        for (int j = 0; j < height; j++) {
            // Luma rows 2k and 2k + 1 share chroma row k, which is width bytes long.
            int uvRow = frameSize + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                // Luma below 16 is held at black.
                int c = (yuv[j * width + i] & 0xff) - 16;
                if (c < 0) c = 0;
                // i & ~1 rounds down to the even column, so columns 2k and 2k + 1 share a pair; V
                // comes first (e), then U (d).
                int uvIndex = uvRow + (i & ~1);
                int e = (yuv[uvIndex] & 0xff) - 128;
                int d = (yuv[uvIndex + 1] & 0xff) - 128;
                // Example: Y 235 with U = V = 128 gives c = 219, and (298 * 219 + 128) >> 8 = 255,
                // so white comes back as white.
                int r = clamp((298 * c + 409 * e + 128) >> 8);
                int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                int b = clamp((298 * c + 516 * d + 128) >> 8);
                argb[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
