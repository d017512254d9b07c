/*
 * Ties one detected barcode to its own graphic. The listener is told once, when the barcode first
 * appears. Each update puts the graphic on the overlay and hands it the newest detection, and the
 * graphic is taken off when the barcode goes missing or tracking ends.
 */
package app.scanner;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import drap.dris.barcode.ui.camera.GraphicOverlay;

/**
 * Follows one barcode across frames: its graphic is on the overlay while the barcode is seen, and
 * the listener hears of each new barcode.
 */
public class BarcodeTracker extends Tracker<Barcode> {
    private final GraphicOverlay<BarcodeGraphic> overlay;
    private final BarcodeGraphic graphic;
    private final Listener listener;

    public interface Listener {
        void onBarcodeDetected(Barcode barcode);
    }

    BarcodeTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, Listener listener) {
        this.overlay = overlay;
        this.graphic = graphic;
        this.listener = listener;
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        listener.onBarcodeDetected(item);
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
        // Added on every update, not only once, so the graphic returns after onMissing took it
        // off.
        overlay.add(graphic);
        graphic.updateItem(item);
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {
        overlay.remove(graphic);
    }

    @Override
    public void onDone() {
        overlay.remove(graphic);
    }
}
