package drap.dris.barcode.ui.camera;

import preview.Reticle;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import drap.dris.barcode.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * A view which renders a series of custom graphics to be overlaid on top of an associated preview.
 * The creator can add graphics objects, update the objects, and remove
 * them, triggering the appropriate drawing and invalidation within the view.<p>
 *
 * Supports scaling and mirroring of the graphics relative the camera's preview properties. The
 * idea is that detection items are expressed in terms of a preview size, but need to be scaled
 * up to the full view size, and also mirrored in the case of the front-facing camera.<p>
 *
 * Associated {@link Graphic} items should use the following methods to convert to view coordinates
 * for the graphics that are drawn:
 *
 * <ol>
 *   <li>{@link Graphic#scaleX(float)} and {@link Graphic#scaleY(float)} adjust the size of
 *       the supplied value from the preview scale to the view scale.</li>
 *   <li>{@link Graphic#translateX(float)} and {@link Graphic#translateY(float)} adjust the
 *       coordinate from the preview's coordinate system to the view coordinate system.</li>
 * </ol>
 *
 * @param <T> Type of graphic to be overlaid on the preview image.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    /**
     * Guards the graphics set and preview size, which are changed from callers outside the drawing
     * code while onDraw reads them.
     */
    private final Object lock = new Object();
    private float widthScaleFactor = 1.0f;
    private float heightScaleFactor = 1.0f;
    /**
     * A Camera.CameraInfo facing; translateX mirrors x only for the front camera.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private Set<T> graphics = new HashSet<>();

    private int previewWidth;
    private int previewHeight;
    public Reticle reticle;
    private int overlayColor;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        overlayColor = getResources().getColor(R.color.colorDRIS);
        reticle = new Reticle(overlayColor);
    }

    /**
     * Base class for a custom graphics object to be rendered within the graphic overlay. Subclass
     * this and implement the {@link Graphic#draw(Canvas)} method to define the
     * graphics element. Add instances to the overlay using {@link GraphicOverlay#add(Graphic)}.
     */
    public static abstract class Graphic {
        private GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        /**
         * Draw the graphic on the supplied canvas. Drawing should use the following methods to
         * convert to view coordinates for the graphics that are drawn:
         * <ol>
         *   <li>{@link Graphic#scaleX(float)} and {@link Graphic#scaleY(float)} adjust the size of
         *   the supplied value from the preview scale to the view scale.</li>
         *   <li>{@link Graphic#translateX(float)} and {@link Graphic#translateY(float)} adjust the
         *   coordinate from the preview's coordinate system to the view coordinate system.</li>
         * </ol>
         *
         * @param canvas drawing canvas
         */
        public abstract void draw(Canvas canvas);

        /**
         * Adjusts a horizontal value of the supplied value from the preview scale to the view
         * scale.
         */
        public float scaleX(float horizontal) {
            return horizontal * overlay.widthScaleFactor;
        }

        /**
         * Adjusts a vertical value of the supplied value from the preview scale to the view scale.
         */
        public float scaleY(float vertical) {
            return vertical * overlay.heightScaleFactor;
        }

        /**
         * Adjusts the x coordinate from the preview's coordinate system to the view coordinate
         * system.
         */
        public float translateX(float x) {
            // front camera: mirror horizontally
            if (overlay.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Mirrors around the view width, so a preview x of 0 maps to the right edge of the
                // view.
                return overlay.getWidth() - scaleX(x);
            } else {
                return scaleX(x);
            }
        }

        /**
         * Adjusts the y coordinate from the preview's coordinate system to the view coordinate
         * system.
         */
        public float translateY(float y) {
            return scaleY(y);
        }

        /**
         * Redraw the graphic.
         */
        public void refresh() {
            overlay.postInvalidate();
        }
    }

    /**
     * Removes all graphics from the overlay.
     */
    public void clear() {
        // Only the set change is locked; postInvalidate may be called from any thread and
        // schedules the redraw after the lock is released.
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    /**
     * Adds a graphic to the overlay.
     */
    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    /**
     * Removes a graphic from the overlay.
     */
    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * Sets the camera attributes for size and facing direction, which informs how to transform
     * image coordinates later.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.cameraFacing = facing;
        }
        postInvalidate();
    }

    /**
     * Draws the overlay with its associated graphic objects.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {
            // The scale factors are recomputed only once a preview size is known; until then they
            // stay at 1.0, so graphics are drawn unscaled. For example a 1080-pixel-wide canvas
            // over a 720-pixel preview gives a width factor of 1.5.
            if ((previewWidth != 0) && (previewHeight != 0)) {
                widthScaleFactor = (float) canvas.getWidth() / previewWidth;
                heightScaleFactor = (float) canvas.getHeight() / previewHeight;
            }

            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }

            // The reticle is drawn last, so it always sits on top of every graphic.
            reticle.draw(canvas);
        }
    }

    public List<T> getGraphics() {
        synchronized (lock) {
            // Returns a copy so callers can iterate without holding the lock while drawing adds or
            // removes graphics.
            return new Vector<>(graphics);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the reticle is resized here; the scale factors follow the canvas size in onDraw.
        int width = r - l;
        int height = b - t;
        reticle.setSize(width, height);
    }

    public float getHeightScaleFactor() {
        return heightScaleFactor;
    }

    public float getWidthScaleFactor() {
        return widthScaleFactor;
    }
}
