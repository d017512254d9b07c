/*
 * Feeds one synthetic camera frame holding the registered GS1 DataMatrix to the live scanner and
 * checks the whole path. The test expects one outline on the overlay, the result screen, a
 * scan-log entry whose picture file is not empty, and the raw value as shown.
 */
package app.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.TextView;

import drap.dris.barcode.MainActivity;
import drap.dris.barcode.R;
import drap.dris.barcode.ui.camera.GraphicOverlay;
import host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LiveScanTest {

    @Test
    public void frameWithDataMatrixIsOutlinedSavedLoggedAndOpensResult() throws Exception {
        MainActivity activity = StartApp.start();
        // The frame goes to the app as if the camera delivered it; 320, 240 is the centre of the
        // 640 x 480 frame.
        shadowOf(Scans.camera(activity)).invokePreviewCallback(
                Scans.frame(Scans.REGISTERED, 320, 240));
        Scans.waitFor(() -> activity.getCurrentFragment() instanceof ResultFragment);
        GraphicOverlay<?> overlay = activity.findViewById(R.id.graphicOverlay);
        assertEquals(1, overlay.getGraphics().size());
        SharedPreferences log = activity.getSharedPreferences("drap.dris.barcode.pref", Context.MODE_PRIVATE);
        Scans.waitFor(() -> log.contains("scan_log"));
        String entry = log.getStringSet("scan_log", null).iterator().next();
        // Log entries are fields joined by '|'; the third names the saved picture in the files
        // folder.
        assertTrue(new File(activity.getFilesDir(), entry.split("\\|")[2]).length() > 0);
        ImageView picture = activity.findViewById(R.id.barcode_image);
        Scans.waitFor(() -> picture.getDrawable() != null);
        TextView raw = activity.findViewById(R.id.raw_value);
        // The leading GS that the DataMatrix reads back with is shown as ◆ too.
        assertEquals("[◆0105012345678900" + "17270630" + "10B2024X◆21SN000123]", raw.getText().toString());
        StartApp.screenshot(activity, "live-scan-result");
    }
}
