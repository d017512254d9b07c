package preview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import camera.CameraController;
import drap.dris.barcode.ui.camera.GraphicOverlay;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Holds the surface the camera previews into. The camera starts once both start() was called and
 * the surface exists; subclasses lay out the surface and crop the frames the detector sees.
 */
public abstract class CameraPreview extends ViewGroup {
    /**
     * Protected so subclasses can place the surface in updatePreviewSize().
     */
    protected SurfaceView previewView;
    /**
     * The camera starts only once both flags are true; whichever of start(), surfaceCreated() or a
     * layout comes last does it.
     */
    private boolean startRequested = false;
    private boolean surfaceAvailable = false;
    private CameraController controller;
    private GraphicOverlay overlay;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        previewView = new SurfaceView(context);
        previewView.getHolder().addCallback(new SurfaceCallback());
        addView(previewView);
    }

    /** Called with the size of the camera frames once the camera has started. */
    public abstract void setImageSize(int width, int height);

    /** Called whenever the view is laid out. */
    public abstract void updatePreviewSize();

    public abstract ByteBuffer cropFrame(byte[] snap);

    public abstract int getRoiWidth();

    public abstract int getRoiHeight();

    public void start(CameraController controller, GraphicOverlay overlay) throws IOException {
        this.controller = controller;
        this.overlay = overlay;
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        if (controller != null) controller.stop();
    }

    public void release() {
        if (controller != null) {
            // After release() the controller is dropped, and stop() does nothing until start() is
            // given a new one.
            controller.release();
            controller = null;
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            // Must run first, since the preview size is chosen when the camera opens.
            controller.start(previewView.getHolder());
            Size size = controller.getPreviewSize();
            // Called before the region's size is read, so the subclass knows the frame size when
            // asked.
            setImageSize(size.getWidth(), size.getHeight());
            // the overlay gets the size of the cropped frames as the detector sees them, upright
            if (isPortraitMode()) {
                // Example: a 600×400 region in portrait reaches the overlay as 400 wide and 600
                // high.
                overlay.setCameraInfo(getRoiHeight(), getRoiWidth(), controller.getCameraFacing());
            } else {
                overlay.setCameraInfo(getRoiWidth(), getRoiHeight(), controller.getCameraFacing());
            }
            // Cleared only on success. If start() throws, the request stays and the next layout or
            // surface creation tries again.
            startRequested = false;
        }
    }

    private boolean isPortraitMode() {
        return getContext().getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // fills the view until the frame size is known; then the subclass places it
        previewView.layout(0, 0, right - left, bottom - top);
        // Comes after the full-size layout above, so the subclass's placement wins.
        updatePreviewSize();
        try {
            startIfReady();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Only the flag changes; the camera is not stopped here.
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }
}
