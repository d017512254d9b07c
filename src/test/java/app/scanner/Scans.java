package app.scanner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;

import drap.dris.barcode.MainActivity;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** Barcodes, camera frames and pictures for the tests, and ways to reach the running app. */
final class Scans {
    static final String GS = "\u001d";
    /** A registered pack of stubs/registry.tsv. */
    static final String REGISTERED = "0105012345678900" + "17270630" + "10B2024X" + GS + "21SN000123";
    static final int FRAME_WIDTH = 640, FRAME_HEIGHT = 480;

    /** A GS1 DataMatrix as ZXing encodes it, one bit a module; read back, it starts with GS. */
    static BitMatrix dataMatrix(String contents) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.GS1_FORMAT, true);
        hints.put(EncodeHintType.DATA_MATRIX_COMPACT, true);
        return new DataMatrixWriter().encode(contents, BarcodeFormat.DATA_MATRIX, 0, 0, hints);
    }

    /** A white NV21 camera frame with each code drawn at 3 pixels a module, centred at x, y. */
    static byte[] frame(Object... codesAndCentres) {
        // NV21: a 640 x 480 Y plane, then interleaved chroma of half that size, 460800 bytes in
        // all.
        byte[] frame = new byte[FRAME_WIDTH * FRAME_HEIGHT * 3 / 2];
        java.util.Arrays.fill(frame, 0, FRAME_WIDTH * FRAME_HEIGHT, (byte) 255);
        // Chroma 128 leaves the picture grey-scale.
        java.util.Arrays.fill(frame, FRAME_WIDTH * FRAME_HEIGHT, frame.length, (byte) 128);
        // Arguments come in threes: contents, centre x, centre y.
        for (int i = 0; i < codesAndCentres.length; i += 3) {
            BitMatrix code = dataMatrix((String) codesAndCentres[i]);
            // Half the drawn size, at 3 pixels a module. There is no clipping, so codes must lie
            // wholly inside the frame.
            int left = (int) codesAndCentres[i + 1] - code.getWidth() * 3 / 2;
            int top = (int) codesAndCentres[i + 2] - code.getHeight() * 3 / 2;
            for (int y = 0; y < code.getHeight() * 3; y++) {
                for (int x = 0; x < code.getWidth() * 3; x++) {
                    // Only dark modules are written, as 0; the rest stays white.
                    if (code.get(x / 3, y / 3)) frame[(top + y) * FRAME_WIDTH + left + x] = 0;
                }
            }
        }
        return frame;
    }

    /** A PNG picture of the code (or of nothing, for null), low on the left, off the middle, as a file Uri. */
    static Uri picture(MainActivity activity, String contents) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (contents != null) {
            BitMatrix code = dataMatrix(contents);
            for (int y = 0; y < code.getHeight() * 6; y++) {
                for (int x = 0; x < code.getWidth() * 6; x++) {
                    if (code.get(x / 6, y / 6)) bitmap.setPixel(20 + x, 150 + y, Color.BLACK);
                }
            }
        }
        // Every call writes the same file, replacing the last picture.
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        return Uri.fromFile(file);
    }

    /** The camera that the scanner screen opened. */
    static Camera camera(MainActivity activity) {
        // These private fields are reached by name, so renaming cameraSource or camera in the app
        // breaks this.
        Object controller = ReflectionHelpers.getField(fragment(activity, BarcodeCaptureFragment.class), "cameraSource");
        return ReflectionHelpers.getField(controller, "camera");
    }

    static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        // Any fragment held by the manager counts, visible or not.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Runs the main looper, letting the app's own threads work, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A real sleep lets the app's worker threads run, while idleFor advances the main
            // looper by 20 ms.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Runs whatever the change posted before the caller checks further.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
