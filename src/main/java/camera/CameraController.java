/*
 * Opens the camera of the chosen facing, picks the supported preview size and fps range nearest
 * those requested, and previews into the given surface. The camera's preview callback only stores
 * each frame in the FrameProcessor, whose own thread takes the newest one, crops it through
 * CameraPreview and passes it to the detector with the display rotation. Camera access in start,
 * stop and the setters happens under cameraLock. Start must come after build and may follow stop,
 * while pause holds back frames until the next start. Settings changed while stopped are kept and
 * applied at the next start.
 */
package camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import preview.CameraPreview;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the camera through android.hardware.Camera: previews into the preview's surface and hands
 * each frame, cropped to the preview region, to the detector on a thread of its own.
 */
public class CameraController {
    private final Object cameraLock = new Object();
    private Context context;
    private Camera camera;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    // rotation of the frames against the display, as Frame.ROTATION_*
    private int rotation;
    /**
     * Set by createCamera to the chosen supported size, which may differ from the requested one;
     * null until the first start.
     */
    private Size previewSize;
    private float requestedFps = 30.0f;
    private int requestedPreviewWidth = 1024;
    private int requestedPreviewHeight = 768;
    private String focusMode = null;
    private String flashMode = null;
    private Detector<?> detector;
    private CameraPreview preview;
    private Thread processingThread;
    private FrameProcessor frameProcessor;
    /**
     * Written by the processing thread and read by getLastFrame from any thread, hence volatile.
     */
    private volatile byte[] lastFrame;
    /**
     * Checked both in the preview callback and in the processing thread, so a frame taken just
     * before pause is dropped too.
     */
    private volatile boolean paused = false;

    public static class Builder {
        private final CameraController controller = new CameraController();

        /**
         * The activity is kept because setRotation needs its window manager when the camera opens.
         */
        public Builder(Fragment fragment, Detector<?> detector, CameraPreview preview) {
            controller.context = fragment.getActivity();
            controller.detector = detector;
            controller.preview = preview;
        }

        public Builder setFacing(int facing) {
            controller.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            controller.requestedPreviewWidth = width;
            controller.requestedPreviewHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            controller.requestedFps = fps;
            return this;
        }

        public Builder setFocusMode(String mode) {
            controller.focusMode = mode;
            return this;
        }

        public Builder setFlashMode(String mode) {
            controller.flashMode = mode;
            return this;
        }

        public CameraController build() {
            // FrameProcessor is an inner class, so it can only be made once the controller exists;
            // start uses it, so build must run before start.
            controller.frameProcessor = controller.new FrameProcessor();
            return controller;
        }
    }

    /** Opens the camera and starts previewing into the surface; does nothing if it runs already. */
    public CameraController start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (cameraLock) {
            // A second start while running keeps the open camera and its first surface.
            if (camera != null) return this;
            camera = createCamera();
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            // Clears a pause, so after pause() frames flow again only through stop() and start().
            paused = false;
            // stop() leaves the processor inactive; without this the new thread's run would return
            // at once.
            frameProcessor.setActive(true);
            processingThread = new Thread(frameProcessor);
            processingThread.start();
        }
        return this;
    }

    /** Stops the preview and frees the camera, so that it can be started again. */
    public void stop() {
        synchronized (cameraLock) {
            // Wakes the processing thread out of its wait so that it returns.
            frameProcessor.setActive(false);
            if (processingThread != null) {
                try {
                    // Waiting here means no detector call is still running when the camera is
                    // freed, or when release() then frees the detector.
                    processingThread.join();
                } catch (InterruptedException e) {
                    // The interrupt flag is kept and the camera is still freed.
                    Thread.currentThread().interrupt();
                }
                processingThread = null;
            }
            if (camera != null) {
                camera.stopPreview();
                // The callback is cleared so no frame arrives for a released camera.
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        }
    }

    /** Stops the camera and releases the detector. */
    public void release() {
        stop();
        detector.release();
    }

    /** Stops handing frames to the detector until the camera is started again. */
    public void pause() {
        paused = true;
        // A frame already waiting is thrown away; one the thread has just taken is dropped by its
        // own paused check.
        frameProcessor.dropPendingFrame();
    }

    /** The last frame handed to the detector, cropped to the preview region (NV21). */
    public byte[] getLastFrame() {
        return lastFrame;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }

    public void setFocusMode(String mode) {
        synchronized (cameraLock) {
            // Stored even with no camera or an unsupported mode, so createCamera applies it at the
            // next start if that camera supports it.
            focusMode = mode;
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                if (supports(parameters.getSupportedFocusModes(), mode)) {
                    parameters.setFocusMode(mode);
                    camera.setParameters(parameters);
                }
            }
        }
    }

    public void setFlashMode(String mode) {
        synchronized (cameraLock) {
            // As with focus: kept for the next start, applied now only if the open camera lists
            // the mode.
            flashMode = mode;
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                if (supports(parameters.getSupportedFlashModes(), mode)) {
                    parameters.setFlashMode(mode);
                    camera.setParameters(parameters);
                }
            }
        }
    }

    public void setFps(float fps) {
        synchronized (cameraLock) {
            requestedFps = fps;
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                // Applies the nearest supported range rather than exactly fps; see selectFpsRange.
                int[] range = selectFpsRange(parameters, fps);
                parameters.setPreviewFpsRange(range[0], range[1]);
                camera.setParameters(parameters);
            }
        }
    }

    /** Multiplies the camera's zoom by scale, within its maximum, where zoom is supported. */
    public void zoom(float scale) {
        synchronized (cameraLock) {
            if (camera == null) return;
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isZoomSupported()) return;
            int maxZoom = parameters.getMaxZoom();
            // zoom indexes start at 0, so 1 is added before multiplying
            int zoom = Math.round((parameters.getZoom() + 1) * scale) - 1;
            // Example: index 2 at scale 1.5 gives round(3 * 1.5) - 1 = 4; from index 0, any scale
            // under 1.5 rounds back to 0. The clamp keeps the index between 0 and getMaxZoom.
            zoom = Math.max(0, Math.min(maxZoom, zoom));
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
        }
    }

    private static boolean supports(List<String> modes, String mode) {
        // False for a null mode or when the camera gives no list, so callers then leave that
        // parameter alone.
        return mode != null && modes != null && modes.contains(mode);
    }

    private Camera createCamera() throws IOException {
        int cameraId = -1;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Takes the first camera whose facing matches.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) throw new IOException("No camera of the requested facing");
        Camera camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();

        // the supported preview size nearest the requested one
        Camera.Size bestSize = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // The distance is the sum of the width and height gaps: with 1024x768 requested,
            // 960x720 scores 64 + 48 = 112 and beats 1280x720 at 256 + 48 = 304. On a tie the
            // earlier size stays.
            int diff = Math.abs(size.width - requestedPreviewWidth)
                    + Math.abs(size.height - requestedPreviewHeight);
            if (diff < bestDiff) {
                bestSize = size;
                bestDiff = diff;
            }
        }
        previewSize = new Size(bestSize.width, bestSize.height);
        parameters.setPreviewSize(bestSize.width, bestSize.height);
        int[] range = selectFpsRange(parameters, requestedFps);
        parameters.setPreviewFpsRange(range[0], range[1]);
        // NV21 is the layout in which frames are later cropped and handed to the detector.
        parameters.setPreviewFormat(ImageFormat.NV21);
        // Runs before setParameters below, so the rotation it sets on parameters reaches the
        // camera.
        setRotation(camera, parameters, cameraInfo);
        if (supports(parameters.getSupportedFocusModes(), focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        if (supports(parameters.getSupportedFlashModes(), flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        camera.setParameters(parameters);
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (!paused) frameProcessor.setNextFrame(data);
            }
        });
        return camera;
    }

    /** The supported fps range whose ends are nearest the requested rate. */
    private static int[] selectFpsRange(Camera.Parameters parameters, float fps) {
        // Supported ranges are in thousandths of a frame per second, so 30 fps becomes 30000.
        int requested = (int) (fps * 1000.0f);
        int[] bestRange = null;
        int bestDiff = Integer.MAX_VALUE;
        for (int[] range : parameters.getSupportedPreviewFpsRange()) {
            // Against 30000, [15000, 30000] scores 15000 and [30000, 30000] scores 0 and wins;
            // ties keep the earlier range.
            int diff = Math.abs(requested - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(requested - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                bestRange = range;
                bestDiff = diff;
            }
        }
        return bestRange;
    }

    /** Rotates the preview to the display and notes the frames' rotation for the detector. */
    private void setRotation(Camera camera, Camera.Parameters parameters, Camera.CameraInfo info) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        int angle;
        int displayAngle;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera: the angles add, and the preview is mirrored back with 360 - angle;
            // orientation 270 at display rotation 0 gives angle 270 and display angle 90.
            angle = (info.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            // Back camera: the display rotation is subtracted; orientation 90 at display rotation
            // 0 gives 90 for both, so rotation becomes 1.
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        // Turns the angle into a count of quarter turns, 0 to 3, which the processing thread puts
        // on each Frame.
        rotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
        parameters.setRotation(angle);
    }

    /** Takes the newest frame, crops it to the preview region and runs the detector on it. */
    private class FrameProcessor implements Runnable {
        /**
         * Guards active and pendingFrame, and is the monitor the thread waits on.
         */
        private final Object lock = new Object();
        private boolean active = true;
        /**
         * Holds only the newest frame: setNextFrame overwrites it, so frames arriving while the
         * detector is busy are skipped, not queued.
         */
        private byte[] pendingFrame;
        private int frameId = 0;

        void setActive(boolean active) {
            synchronized (lock) {
                this.active = active;
                lock.notifyAll();
            }
        }

        void setNextFrame(byte[] data) {
            synchronized (lock) {
                pendingFrame = data;
                lock.notifyAll();
            }
        }

        void dropPendingFrame() {
            synchronized (lock) {
                pendingFrame = null;
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                synchronized (lock) {
                    // Loops on the condition, so a wakeup with nothing to do waits again.
                    while (active && pendingFrame == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // Checked after waking, so stop() ends the thread even if a frame is waiting.
                    if (!active) return;
                    data = pendingFrame;
                    // Clearing the slot under the lock lets the camera thread post the next frame
                    // while this one is processed.
                    pendingFrame = null;
                }
                if (paused) continue;
                // The preview crops to its region, and the Frame is built with that region's width
                // and height rather than the full preview size.
                ByteBuffer cropped = preview.cropFrame(data);
                lastFrame = cropped.array();
                Frame frame = new Frame.Builder()
                        .setImageData(cropped, preview.getRoiWidth(), preview.getRoiHeight(), ImageFormat.NV21)
                        .setId(frameId++)
                        .setTimestampMillis(System.currentTimeMillis())
                        .setRotation(rotation)
                        .build();
                detector.receiveFrame(frame);
            }
        }
    }
}
