/*
 * Gives the multi-processor one BarcodeTracker per barcode it starts following, each with a fresh
 * BarcodeGraphic but all sharing the same overlay and listener, so several barcodes can be
 * outlined at once.
 */
package app.scanner;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import drap.dris.barcode.ui.camera.GraphicOverlay;

/** Makes a tracker, with its own graphic, for each barcode the multi-processor finds. */
class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private final GraphicOverlay<BarcodeGraphic> overlay;
    private final BarcodeTracker.Listener listener;

    BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> overlay, BarcodeTracker.Listener listener) {
        this.overlay = overlay;
        this.listener = listener;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new BarcodeTracker(overlay, new BarcodeGraphic(overlay), listener);
    }
}
