/*
 * Draws a green 4-pixel outline around one barcode's bounding box on the overlay: updateItem
 * stores the newest barcode and asks the overlay to redraw, and draw maps the box into view
 * coordinates.
 */
package app.scanner;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

import drap.dris.barcode.ui.camera.GraphicOverlay;

/** Outlines a tracked barcode on the overlay. */
public class BarcodeGraphic extends GraphicOverlay.Graphic {
    private final Paint rectPaint = new Paint();
    private volatile Barcode barcode;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);
        rectPaint.setColor(Color.GREEN);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(4.0f);
    }

    public Barcode getBarcode() {
        return barcode;
    }

    void updateItem(Barcode barcode) {
        this.barcode = barcode;
        refresh();
    }

    @Override
    public void draw(Canvas canvas) {
        // Reads the volatile field once, so the null check and the drawing use the same barcode
        // even if updateItem runs meanwhile.
        Barcode item = barcode;
        if (item == null) return;
        RectF rect = new RectF(item.getBoundingBox());
        rect.set(translateX(rect.left), translateY(rect.top),
                translateX(rect.right), translateY(rect.bottom));
        rect.sort();
        canvas.drawRect(rect, rectPaint);
    }
}
