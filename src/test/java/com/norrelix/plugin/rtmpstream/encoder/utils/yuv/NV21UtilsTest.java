/*
 * Turns ARGB_8888 bitmaps into NV21 with NV21Utils.getNV21 and back with toARGB, checking both the
 * round trip and the exact byte layout. assertClose lets each channel differ a little, since
 * colours pass through 8-bit YUV.
 */
package com.norrelix.plugin.rtmpstream.encoder.utils.yuv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NV21 conversion as the RTMP path (CameraPlayer) writes it and ExoPlayerController reads it. */
@RunWith(RobolectricTestRunner.class)
public class NV21UtilsTest {

    /**
     * Compares blue, green and red one byte at a time (shifts 0, 8, 16) with a tolerance of 3,
     * while alpha must be exactly 0xff; >>> keeps the top byte unsigned.
     */
    private static void assertClose(String what, int expected, int actual) {
        for (int shift = 0; shift <= 16; shift += 8) {
            int e = (expected >> shift) & 0xff;
            int a = (actual >> shift) & 0xff;
            assertTrue(what + String.format(": expected %06x got %06x", expected & 0xffffff, actual & 0xffffff),
                    Math.abs(e - a) <= 3);
        }
        assertEquals(what + " alpha", 0xff, actual >>> 24);
    }

    @Test
    public void solidColoursRoundTrip() {
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK,
                Color.rgb(128, 128, 128), Color.rgb(255, 128, 0), Color.rgb(30, 200, 160)};
        // Both sides even, so each 2x2 block gets one chroma pair: 6x4 gives 24 luma bytes plus 6
        // VU pairs, 36 bytes, half again the pixel count.
        int w = 6, h = 4;
        for (int colour : colours) {
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colour);
            byte[] nv21 = NV21Utils.getNV21(w, h, bitmap);
            assertEquals(w * h * 3 / 2, nv21.length);
            int[] argb = NV21Utils.toARGB(nv21, w, h);
            assertEquals(w * h, argb.length);
            for (int i = 0; i < argb.length; i++) {
                assertClose("pixel " + i, colour, argb[i]);
            }
        }
    }

    @Test
    public void layoutIsLumaThenInterleavedVU() {
        // 4x4 made of four 2x2 blocks: red, white / black, blue.
        int[] blockColour = {Color.RED, Color.WHITE, Color.BLACK, Color.BLUE};
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                // Block index is (y / 2) * 2 + x / 2, so x 3, y 1 falls in block 1, white.
                bitmap.setPixel(x, y, blockColour[(y / 2) * 2 + x / 2]);
            }
        }
        byte[] nv21 = NV21Utils.getNV21(4, 4, bitmap);
        int[] bytes = new int[nv21.length];
        for (int i = 0; i < nv21.length; i++) bytes[i] = nv21[i] & 0xff;
        // BT.601 video range: Y red 82, white 235, black 16, blue 41; (V,U) red (240,90),
        // white and black (128,128), blue (110,240).
        int[] expected = {
                82, 82, 235, 235,
                82, 82, 235, 235,
                16, 16, 41, 41,
                16, 16, 41, 41,
                240, 90, 128, 128,
                128, 128, 110, 240,
        };
        // Sixteen luma bytes in row order, then one V,U pair per block, V first, blocks in row
        // order.
        assertArrayEquals(expected, bytes);

        // Reading it back gives each pixel the colour of its own block.
        int[] argb = NV21Utils.toARGB(nv21, 4, 4);
        for (int i = 0; i < 16; i++) {
            // Pixel i sits at row i / 4, column i % 4, so its block is (i / 8) * 2 + (i % 4) / 2;
            // i 13 is row 3, column 1, block 2, black.
            assertClose("pixel " + i, blockColour[(i / 8) * 2 + (i % 4) / 2], argb[i]);
        }
    }
}
