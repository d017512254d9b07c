/*
 * Shows a live camera preview, runs a Mobile Vision barcode detector on it and hands each barcode
 * the user gets to the hosting MainActivity. onActivityCreated checks the camera permission, then
 * either builds the camera through startCameraSource or asks for it, with
 * onRequestPermissionsResult finishing that path. The preview is started from onResume and
 * onHiddenChanged. Detection callbacks and taps both end in onBarcodeDetected, which pauses the
 * camera, saves the last frame on a background thread and shows the result. The three buttons
 * toggle focus, flash and frame rate on the running camera.
 */
package app.scanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import camera.CameraController;
import drap.dris.barcode.MainActivity;
import drap.dris.barcode.R;
import drap.dris.barcode.ui.camera.GraphicOverlay;
import drap.dris.barcode.ui.camera.PreviewRegion;

import java.io.IOException;

public final class BarcodeCaptureFragment extends Fragment
        implements BarcodeTracker.Listener, View.OnClickListener {

    private MainActivity activity;
    private PreviewRegion preview;
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;

    /**
     * autoFocusOn and flashOn set how the camera is first built and are flipped by onClick;
     * fpsHigh starts true to match the highFps rate used at build time.
     */
    private Boolean autoFocusOn = true, fpsHigh = true, flashOn = false;
    /**
     * The two frame rates, in frames per second, that the FPS button switches between.
     */
    private float highFps = 30, lowFps = 20;
    private ImageButton autoFocusButton, flashButton, fpsButton;

    private CameraController cameraSource;
    /**
     * Replaced by a new instance on each detection; the one made in onActivityCreated is only a
     * starting value.
     */
    private ImageSaveTask barcodeProcessor;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * Set once in onActivityCreated from the package manager; it keeps flashOn false on devices
     * that report no flash.
     */
    private boolean hasFlash;

    /**
     * Request code 2 used here is the one onRequestPermissionsResult matches, so both places must
     * change together.
     */
    private void requestCameraPermission() {
        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // With no rationale needed, the system dialog is shown at once; otherwise the user first
        // sees an explanation.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            requestPermissions(permissions, 2);
            return;
        }

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermissions(permissions, 2);
            }
        };

        // The indefinite snackbar and a tap on the preview both lead to the same permission
        // request.
        preview.setOnClickListener(listener);
        activity.createSnackbarFromResource(graphicOverlay, R.string.permission_camera_rationale,
                        Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();

    }

    /**
     * Hiding stops the preview, while showing it again restarts it through startPreview, which
     * does nothing if the camera was never built.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            if (preview != null) preview.stop();
        }
        else startPreview();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes go to the default handling.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array, as when the request is interrupted, counts as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCameraSource();
            return;
        }

        // Without the camera this screen cannot work, so the dialog's only button closes the whole
        // activity.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                activity.finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("DRIS")
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    /**
     * Needs cameraSource from startCameraSource; before that, or after a failed start, the call
     * does nothing.
     */
    private void startPreview() {
        if (cameraSource != null) {
            try {
                preview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                // A failed start releases the camera and drops it, so later startPreview calls and
                // every button handler, which all check for null, do nothing.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    private void checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity.getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            // Request code passed to the error dialog Google Play services shows when it is
            // missing or out of date.
            int RC_HANDLE_GMS = 9001;
            apiAvailability.getErrorDialog(activity, resultCode, RC_HANDLE_GMS).show();
        }
    }

    @SuppressLint("InlinedApi")
    private void startCameraSource() {
        Context context = activity.getApplicationContext();
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        // Each tracked barcode gets its own tracker from the factory, drawing on graphicOverlay
        // and reporting back to this fragment as its listener.
        BarcodeTrackerFactory factory = new BarcodeTrackerFactory(graphicOverlay, this);
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(factory).build());

        // A detector that is not yet operational can still be fetching its native parts; low
        // device storage is the case singled out for the user here.
        if (!barcodeDetector.isOperational()) {
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver only returns the current sticky broadcast, so a non-null
            // result means the low-storage state is in effect now.
            boolean hasLowStorage = activity.registerReceiver(null, lowStorageFilter) != null;

            if (hasLowStorage)
                Toast.makeText(activity,R.string.low_storage_error,Toast.LENGTH_LONG).show();
        }

        // Back camera at a requested 1600 by 900 preview and 30 fps; focus and flash modes follow
        // the current toggles, with null passed when a toggle is off.
        @SuppressWarnings("SuspiciousNameCombination") CameraController.Builder builder =
                new CameraController.Builder(this, barcodeDetector, preview)
                        .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                        .setRequestedPreviewSize(1600, 900)
                        .setRequestedFps(highFps)
                        .setFocusMode(autoFocusOn ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null)
                        .setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : null);

        cameraSource = builder.build();

        checkPlayServices();
    }

    // Picks the barcode under the tap, otherwise the one whose centre is nearest to it.
    private boolean handleTap(float rawX, float rawY) {
        int[] location = new int[2];
        graphicOverlay.getLocationOnScreen(location);
        // Subtracting the overlay's screen position makes the tap relative to the overlay, and
        // dividing by the scale factors turns view pixels into frame pixels.
        float x = (rawX - location[0]) / graphicOverlay.getWidthScaleFactor();
        float y = (rawY - location[1]) / graphicOverlay.getHeightScaleFactor();
        Barcode best = null;
        float bestDistance = Float.MAX_VALUE;
        for (BarcodeGraphic graphic : graphicOverlay.getGraphics()) {
            Barcode barcode = graphic.getBarcode();
            // A box that contains the point wins at once and ends the loop, even if a nearer
            // centre was seen earlier.
            if (barcode.getBoundingBox().contains((int) x, (int) y)) {
                best = barcode;
                break;
            }
            float dx = x - barcode.getBoundingBox().centerX();
            float dy = y - barcode.getBoundingBox().centerY();
            // Squared distance orders candidates the same as true distance without a square root;
            // a tap at (100,100) gives 100 to a centre at (110,100) and 900 to one at (100,130),
            // so the first is picked.
            float distance = (dx * dx) + (dy * dy);
            if (distance < bestDistance) {
                best = barcode;
                bestDistance = distance;
            }
        }

        if (best != null) {
            onBarcodeDetected(best);
            return true;
        }
        return false;
    }

    public boolean handleTouch(MotionEvent e) {
        // Both detectors are run into separate variables first, so the gesture detector still sees
        // every event even when the scale detector handles it.
        boolean scaleHandled = scaleDetector.onTouchEvent(e);
        boolean gestureHandled = gestureDetector.onTouchEvent(e);
        return scaleHandled || gestureHandled || handleTouch(e);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        preview = view.findViewById(R.id.preview);
        graphicOverlay = view.findViewById(R.id.graphicOverlay);

        autoFocusButton = view.findViewById(R.id.auto_focus);
        fpsButton = view.findViewById(R.id.toggle_fps);
        flashButton = view.findViewById(R.id.use_flash);
        autoFocusButton.setOnClickListener(this);
        fpsButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);

        // Touches anywhere on the fragment's root view go through the scale and tap detectors.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {return handleTouch(e);}
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set before anything else here because the permission, camera and lifecycle code all use
        // it.
        activity = (MainActivity)getActivity();

        PackageManager packageManager = activity.getPackageManager();
        hasFlash = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // A flash that was switched on is cleared if the device has none.
        flashOn = flashOn && hasFlash;

        int rc = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) startCameraSource();
        else requestCameraPermission();

        // Both detectors are created after the camera start, so touches only work from this point
        // on.
        gestureDetector = new GestureDetector(activity, new TapListener());
        scaleDetector = new ScaleGestureDetector(activity, new ScaleListener());

        barcodeProcessor = new ImageSaveTask(activity,graphicOverlay);
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {
        // Callbacks that arrive while another fragment is shown are dropped.
        if (activity.getCurrentFragment() != this) return;

        // The camera is paused so the frame handed over next stays the one in which the barcode
        // was found.
        cameraSource.pause();
        // A new task each time, so a save still running keeps its own frame and barcode.
        barcodeProcessor = new ImageSaveTask(activity,graphicOverlay);
        // The region-of-interest size from the preview travels with the frame so the save task can
        // work in the same area the user saw.
        barcodeProcessor.setFrame(cameraSource.getLastFrame(),
                preview.getRoiWidth(),preview.getRoiHeight(),barcode);

        // Saving runs on its own thread to keep the caller free.
        new Thread(barcodeProcessor).start();
        activity.showBarcode(barcode, CommonStatusCodes.SUCCESS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.barcode_capture, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The preview owns the camera resources, so they are freed with the fragment.
        if (preview != null) preview.release();
    }

    public void onClick(View v) {
        // Starts as "disabled" and becomes "enabled" only when the toggled setting ends up on.
        String message = "disabled";

        // Each branch also needs a built camera, so taps before the camera starts, or after it
        // failed, change nothing.
        if (v.getId() == R.id.auto_focus && cameraSource != null) {
            autoFocusOn = !autoFocusOn;
            autoFocusButton.setBackgroundResource(autoFocusOn ?
                    R.drawable.ic_focus_true : R.drawable.ic_focus_false);
            // Turning autofocus off switches to the single-shot auto mode, not the null used when
            // the camera is first built.
            cameraSource.setFocusMode(autoFocusOn ?
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE :
                    Camera.Parameters.FOCUS_MODE_AUTO);
            if (autoFocusOn) message = "enabled";
            activity.showSnackbar(graphicOverlay, "Auto focus "+message, Snackbar.LENGTH_LONG);
        }

        else if (v.getId() == R.id.use_flash && cameraSource != null) {
            // On a device with no flash this stays false however often it is pressed, so the
            // button shows the off icon, the camera is left alone and a notice is shown.
            flashOn = hasFlash && !flashOn;
            flashButton.setBackgroundResource(flashOn ?
                    R.drawable.ic_flash_on : R.drawable.ic_flash_off);
            if (!hasFlash) {
                activity.showSnackbar(graphicOverlay, "Flash not supported", Snackbar.LENGTH_LONG);
                return;
            }
            cameraSource.setFlashMode(flashOn ?
                    Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            if (flashOn) message = "enabled";
            activity.showSnackbar(graphicOverlay, "Flash " + message, Snackbar.LENGTH_LONG);
        }

        else if (v.getId() == R.id.toggle_fps && cameraSource != null) {
            fpsHigh = !fpsHigh;
            fpsButton.setBackgroundResource(fpsHigh ?
                    R.drawable.ic_fps_high : R.drawable.ic_fps_low);
            // Switches the running camera between 30 and 20 fps.
            cameraSource.setFps(fpsHigh ? highFps : lowFps);
            if (fpsHigh) message = "enabled";
            activity.showSnackbar(graphicOverlay, "High FPS "+message, Snackbar.LENGTH_LONG);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the current fragment stops its preview here; onResume uses the same check to restart.
        if (activity.getCurrentFragment() != this) return;
        if (preview != null) preview.stop();
    }

    /**
     * A confirmed single tap fires only once a double tap has been ruled out.
     */
    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return handleTap(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false leaves the scale factor building up from the start of the pinch, so
            // onScaleEnd reads the whole change.
            return false;
        }

        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Accepting the start is what lets the detector follow the rest of the pinch.
            return true;
        }

        public void onScaleEnd(ScaleGestureDetector detector) {
            // Zoom is applied once per pinch with the total factor, for example 1.5 after
            // spreading fingers to one and a half times their starting distance.
            if (cameraSource != null) cameraSource.zoom(detector.getScaleFactor());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the same current-fragment check as onPause, so only the visible fragment restarts
        // its preview.
        if (activity.getCurrentFragment() != this) return;
        startPreview();
    }
}
