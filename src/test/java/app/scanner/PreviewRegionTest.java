/*
 * Checks how a 640 x 480 camera frame is fitted to a 320 x 400 view: the visible region, where the
 * enlarged preview surface sits, and what cropFrame copies out.
 */
package app.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;

import drap.dris.barcode.ui.camera.PreviewRegion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreviewRegionTest {

    private static PreviewRegion region() {
        PreviewRegion region = new PreviewRegion(RuntimeEnvironment.getApplication(), null);
        region.layout(0, 0, 320, 400);
        region.setImageSize(640, 480);
        return region;
    }

    @Test
    public void regionIsTheVisiblePartOfTheEnlargedPreview() {
        PreviewRegion region = region();
        // 480 frame rows over 2.5 x 320 view pixels: 0.6 frame pixels a view pixel, turned
        assertEquals(240, region.getRoiWidth());
        // Width 240 runs along the frame's 640 side, which lies down the 400-pixel height: 400 x
        // 0.6; height is 320 x 0.6 = 192.
        assertEquals(192, region.getRoiHeight());
        View surface = region.getChildAt(0);
        // The surface is 800 x 1066 and centred: left (320 - 800) / 2 = -240, top (400 - 1066) / 2
        // = -333.
        assertArrayEquals(new int[]{-240, -333, 560, 733},
                new int[]{surface.getLeft(), surface.getTop(), surface.getRight(), surface.getBottom()});
    }

    @Test
    public void cropCopiesTheCentreRowsAndInvertsEveryThirdFrame() {
        PreviewRegion region = region();
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // Each luma byte is its column plus row, so a crop taken from the wrong offset fails the
        // checks.
        for (int i = 0; i < 640 * 480; i++) frame[i] = (byte) (i % 640 + i / 640);
        byte[][] crops = new byte[4][];
        for (int i = 0; i < 4; i++) crops[i] = region.cropFrame(frame).array();
        assertEquals(240 * 192 * 3 / 2 + 1, crops[0].length);
        // the crop starts at column 200, row 144 of the frame
        for (int row = 0; row < 192; row += 37) {
            for (int col = 0; col < 240; col += 41) {
                assertEquals(frame[(144 + row) * 640 + 200 + col], crops[0][row * 240 + col]);
            }
        }
        // The source chroma is all zero, so 128 here shows the crop writes neutral chroma instead
        // of copying it.
        assertEquals((byte) 128, crops[0][240 * 192 + 1]);
        assertArrayEquals(crops[0], crops[1]);
        for (int i = 0; i < crops[0].length; i += 97) {
            // Only the third call inverts; the second and fourth match the first.
            assertEquals((byte) (0xFF - crops[0][i]), crops[2][i]);
        }
        assertArrayEquals(crops[0], crops[3]);
    }
}
