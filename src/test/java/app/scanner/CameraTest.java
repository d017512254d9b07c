/*
 * Robolectric tests that start the app and drive the camera screen by clicks, taps and pinches.
 * They check the permission flow, tap-to-open of detected barcodes, and the focus, flash, fps and
 * zoom controls. Frames go in through the shadow camera's preview callback and reach the overlay
 * through the processing thread, so the tests poll or idle the main looper before asserting. The
 * helpers build touch events either in the overlay's picture space or around a fixed centre, and
 * read snackbar text and button pictures.
 */
package app.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.vision.barcode.Barcode;

import drap.dris.barcode.MainActivity;
import drap.dris.barcode.R;
import drap.dris.barcode.ui.camera.GraphicOverlay;
import host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    @Test
    public void grantedPermissionStartsTheCamera() throws Exception {
        MainActivity activity = StartApp.start();
        assertTrue(shadowOf(Scans.camera(activity)).isPreviewing());
    }

    @Test
    public void missingPermissionIsRequestedAndDenialDialogClosesTheApp() throws Exception {
        MainActivity activity = StartApp.launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(CAMERA, request.requestedPermissions);
        // A pinch is made while the request is still open, before any camera has started, and the
        // test then goes on to the denial.
        pinch(activity, 100, 300);
        activity.onRequestPermissionsResult(request.requestCode, CAMERA,
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rationaleSnackbarAsksAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        MainActivity activity = StartApp.launch();
        // With a rationale to show, launching asks for nothing yet; the request comes only from
        // the snackbar's action.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        assertEquals(activity.getString(R.string.permission_camera_rationale), snackbarText(activity));
        activity.findViewById(R.id.snackbar_action).performClick();
        assertArrayEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void tapOpensTheBarcodeUnderTheFingerElseTheNearest() throws Exception {
        MainActivity activity = StartApp.start();
        String first = "0105012345678900" + "10A1", second = "0105012345678917" + "10B2";
        shadowOf(Scans.camera(activity)).invokePreviewCallback(
                Scans.frame(first, 320, 200, second, 320, 280));
        GraphicOverlay<BarcodeGraphic> overlay = activity.findViewById(R.id.graphicOverlay);
        // Detection runs on the controller's processing thread, so the test polls until both
        // outlines are on the overlay.
        Scans.waitFor(() -> overlay.getGraphics().size() == 2);
        List<BarcodeGraphic> graphics = overlay.getGraphics();
        for (int i = 0; i < 2; i++) {
            // Back is pressed before each tap so that the tap reaches the capture screen rather
            // than a result opened in the previous pass.
            activity.onBackPressed();
            StartApp.idle();
            StartApp.screenshot(activity, "scanner-outlines");
            Rect box = graphics.get(i).getBarcode().getBoundingBox();
            Rect other = graphics.get(1 - i).getBarcode().getBoundingBox();
            // first on the box itself, then beyond it, away from the other box
            float x = box.centerX() + (i == 0 ? 0 : (box.centerX() - other.centerX()) * 2);
            // Example: with this box centred at y 280 and the other at 200, y is 280 + 2 * 80 =
            // 440, far past this box's centre and away from the other.
            float y = box.centerY() + (i == 0 ? 0 : (box.centerY() - other.centerY()) * 2);
            tap(activity, overlay, x, y);
            assertTrue(activity.getCurrentFragment() instanceof ResultFragment);
            String shown = ((TextView) activity.findViewById(R.id.raw_value)).getText().toString();
            assertEquals("[" + graphics.get(i).getBarcode().rawValue.replace('\u001d', '◆') + "]", shown);
        }
    }

    @Test
    public void controlsFlipStateButtonPictureAndCameraParameter() throws Exception {
        // The flash feature is declared so the flash button acts, in contrast to the last test,
        // where it reports no support.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        MainActivity activity = StartApp.start();
        Camera camera = Scans.camera(activity);
        Camera.Parameters parameters = camera.getParameters();
        // Supported modes and zoom are set on the shadow parameters and written back, so
        // CameraController's supports checks and zoom see them.
        shadowOf(parameters).setSupportedFocusModes("auto", "continuous-picture");
        shadowOf(parameters).setSupportedFlashModes("off", "torch");
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "10");
        camera.setParameters(parameters);

        // The first click turns continuous focus off to "auto"; the second restores
        // "continuous-picture".
        click(activity, R.id.auto_focus);
        assertEquals("auto", camera.getParameters().getFocusMode());
        assertEquals("Auto focus disabled", snackbarText(activity));
        assertEquals(0xFF9E9E9E, centreColour(activity, R.id.auto_focus));
        click(activity, R.id.auto_focus);
        assertEquals("continuous-picture", camera.getParameters().getFocusMode());
        assertEquals(0xFF43A047, centreColour(activity, R.id.auto_focus));

        click(activity, R.id.use_flash);
        assertEquals("torch", camera.getParameters().getFlashMode());
        assertEquals("Flash enabled", snackbarText(activity));
        assertEquals(0xFFFDD835, centreColour(activity, R.id.use_flash));

        click(activity, R.id.toggle_fps);
        int[] range = new int[2];
        camera.getParameters().getPreviewFpsRange(range);
        // Both ends are 15000, in the thousandths of a frame per second that selectFpsRange works
        // in.
        assertArrayEquals(new int[]{15000, 15000}, range);
        assertEquals("High FPS disabled", snackbarText(activity));
        assertEquals(0xFF9E9E9E, centreColour(activity, R.id.toggle_fps));

        // Spreading two fingers from 100 to 300 pixels apart must raise the zoom index above 0.
        pinch(activity, 100, 300);
        assertTrue(camera.getParameters().getZoom() > 0);
    }

    @Test
    public void flashWithoutFlashIsNotSupported() throws Exception {
        MainActivity activity = StartApp.start();
        String flashMode = Scans.camera(activity).getParameters().getFlashMode();
        click(activity, R.id.use_flash);
        assertEquals("Flash not supported", snackbarText(activity));
        // Without the flash feature, the camera's flash mode is left as it was.
        assertEquals(flashMode, Scans.camera(activity).getParameters().getFlashMode());
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles the main looper for a second, so that the click's queued work and its snackbar
        // appear before anything is asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static int centreColour(MainActivity activity, int id) {
        Bitmap picture = ((BitmapDrawable) activity.findViewById(id).getBackground()).getBitmap();
        // Samples the background picture at its horizontal middle, two thirds of the way down.
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() * 2 / 3);
    }

    private static String snackbarText(MainActivity activity) {
        TextView text = activity.findViewById(R.id.snackbar_text);
        assertNotNull("no snackbar", text);
        return text.getText().toString();
    }

    /** A tap at a point of the overlay's picture, as the finger lands on the screen. */
    private static void tap(MainActivity activity, GraphicOverlay<?> overlay, float x, float y) {
        int[] location = new int[2];
        overlay.getLocationOnScreen(location);
        // The overlay's on-screen origin plus the point times its scale factor: x 320 at factor
        // 1.5 from origin 0 lands at 480.
        float screenX = location[0] + x * overlay.getWidthScaleFactor();
        float screenY = location[1] + y * overlay.getHeightScaleFactor();
        // Events go to the capture fragment's root view rather than straight to the overlay, as a
        // finger on the screen would.
        View screen = Scans.fragment(activity, BarcodeCaptureFragment.class).getView();
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, screenX, screenY, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, screenX, screenY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Two fingers spreading from one distance apart to another, then lifting. */
    private static void pinch(MainActivity activity, float fromSpan, float toSpan) {
        View screen = Scans.fragment(activity, BarcodeCaptureFragment.class).getView();
        long now = SystemClock.uptimeMillis();
        float cx = 160, cy = 250;
        screen.dispatchTouchEvent(event(now, MotionEvent.ACTION_DOWN, cx, cy, 0));
        // The second finger's pointer index, 1, is packed into the action above the action bits.
        screen.dispatchTouchEvent(event(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, fromSpan / 2));
        for (int step = 1; step <= 10; step++) {
            // Ten steps change the span linearly; from 100 to 300, step 5 gives a half-span of
            // (100 + 200 * 5 / 10) / 2 = 100.
            float half = (fromSpan + (toSpan - fromSpan) * step / 10) / 2;
            screen.dispatchTouchEvent(event(now + step * 20, MotionEvent.ACTION_MOVE, cx, cy, half));
        }
        // The second finger lifts first at the final span, then the first finger ends the gesture.
        screen.dispatchTouchEvent(event(now + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, toSpan / 2));
        screen.dispatchTouchEvent(event(now + 240, MotionEvent.ACTION_UP, cx, cy, 0));
    }

    private static MotionEvent event(long time, int action, float cx, float cy, float half) {
        // Plain DOWN and UP carry one finger; pointer down, move and pointer up carry two.
        boolean two = action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[two ? 2 : 1];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[properties.length];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits half the span left of the centre and finger 1 half the span right,
            // both at the same height.
            coords[i].x = cx + (i == 0 ? -half : half);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(time, time, action, properties.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0x1002, 0);
    }
}
