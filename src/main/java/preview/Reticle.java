package preview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The aiming frame drawn over the middle of the graphic overlay, so the user knows where to hold
 * the barcode.
 */
public class Reticle {
    // share of the overlay's shorter side taken by the frame
    private static final float sizeRatio = 0.6f;
    private final Paint paint = new Paint();
    private final RectF frame = new RectF();

    public Reticle(int color) {
        // Stroke only, so the middle of the frame stays clear.
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
    }

    /** Centres the frame in an overlay of the given size. */
    public void setSize(int width, int height) {
        // Example: on 1080×1920 the side is 648, giving the square from (216, 636) to (864, 1284).
        float side = Math.min(width, height) * sizeRatio;
        frame.set((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
    }

    public void draw(Canvas canvas) {
        canvas.drawRect(frame, paint);
    }
}
