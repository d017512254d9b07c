package drap.dris.barcode.ui.camera;

import preview.CameraPreview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Preview region is the region over the camera preview in which the scan
 * is performed. The preview is scaled up by a fixed ratio and centered,
 * and frames are cropped to the middle region before decoding.
 *
 * Call setImageSize() whenever the frame size changes and
 * updatePreviewSize() whenever the view size changes. */
public class PreviewRegion extends CameraPreview {
    // used to calculate the preview region box
    private float ratio = 2.5f;
    private int resizeWidth = 0;
    private int resizeHeight = 0;

    // user must also setImageSize() for the ROI cropping to work
    private int frameWidth = 0;
    private int frameHeight = 0;

    // cropped frame's width and height
    private int cropWidth = 0;
    private int cropHeight = 0;
    // length of the cropped buffer and the cropped Rect
    private int bufferLength = 0;
    private Rect cropRect = new Rect();

    // patterns to flip in order:
    // false: no operation
    // true: inversion
    private boolean[] patterns = new boolean[] {
            false, false, true
    };
    private int patternIndex = 0;

    public PreviewRegion(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Layout preview in the correct position. */
    private void updateLayout() {
        // the preview is scaled up by ratio and centered, so only its
        // middle part is visible
        float frameAspectRatio = (float) frameWidth / frameHeight;

        // The preview width is the view width times ratio, and its height follows the frame aspect
        // ratio. For a 1000x800 view and a 1280x720 frame: scaled width 2500, scaled height about
        // 4444, so the view is offset by 750 horizontally and about 1822 vertically to centre it.
        float scaledWidth = resizeWidth * ratio;
        float scaledHeight = frameAspectRatio * scaledWidth;

        int left = Math.round((scaledWidth - resizeWidth) / 2);
        int top = Math.round((scaledHeight - resizeHeight) / 2);
        int right = left + resizeWidth;
        int bottom = top + resizeHeight;

        previewView.layout(-left, -top, right, bottom);
    }

    /** Preview region for barcode scan is roughly the middle part of the
     * scaled preview, calculate left, top and right, bottom. */
    private void computeRoi() {
        // scale from the enlarged preview to the frame
        float scale = frameHeight / (ratio * resizeWidth);
        cropWidth = Math.round(resizeHeight * scale);
        cropHeight = Math.round(resizeWidth * scale);

        // cropped rectangle is centered in the frame
        int left = Math.round((frameWidth - cropWidth) / 2f);
        int top = Math.round((frameHeight - cropHeight) / 2f);
        int right = left + cropWidth;
        int bottom = top + cropHeight;

        cropRect.left = left;
        cropRect.top= top;
        cropRect.right = right;
        cropRect.bottom = bottom;

        int frameSize = cropWidth * cropHeight;
        // Room for the Y plane plus half as much for the chroma data, plus one byte.
        bufferLength = frameSize + frameSize / 2 + 1;
    }

    private void updatePreviewGeometry() {
        // Both the view size and the frame size must be set before any geometry is computed,
        // otherwise the divisions above would use zeros.
        if (resizeWidth == 0 || frameWidth == 0) {
            return;
        }

        updateLayout();
        computeRoi();
    }

    /** Get the height of the cropped region. */
    public int getRoiHeight() {
        return cropHeight;
    }

    public Size getRoiSize() {
        return new Size(cropWidth, cropHeight);
    }

    /** Get the width of the cropped region. */
    public int getRoiWidth() {
        return cropWidth;
    }

    public ByteBuffer cropFrame(byte[] snap) {
        // only valid once the frame and view sizes have been set
        byte[] cropped = new byte[bufferLength];

        int row = 0;
        int start = 0;
        // crop Y
        for (int i = cropRect.top; i < cropRect.bottom; i++) {
            // Copies one row of the luma plane, starting at the crop's left column inside the
            // full-width frame.
            System.arraycopy(snap, i * frameWidth + cropRect.left, cropped, start, cropWidth);
            row += 1;
            start = row * cropWidth;
        }
        // Everything after the copied Y rows is filled with 128, neutral grey, except the first
        // byte after them.
        Arrays.fill(cropped, row * cropWidth + 1, bufferLength, (byte) 128);

        // flip frames according to the pattern
        if (patterns[patternIndex]) {
            // inversion
            for (int i = 0; i < bufferLength; i++) {
                cropped[i] = (byte)(0xFF - cropped[i]);
            }
        }
        if (patternIndex == patterns.length - 1) {
            patternIndex = 0;
        } else {
            patternIndex += 1;
        }

        return ByteBuffer.wrap(cropped);
    }

    /** Update preview size according to view size. */
    public void updatePreviewSize() {
        resizeWidth = getWidth();
        resizeHeight = getHeight();
        updatePreviewGeometry();
    }

    /** User should call this function every time when image size changed. */
    public void setImageSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
        updatePreviewGeometry();
    }
}
