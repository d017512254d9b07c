package host;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the barcode decoder of Google Play services, which these machines lack: a
 * Robolectric shadow of the vision library's BarcodeDetector that decodes the frame's pixels with
 * ZXing and answers with vision Barcodes, as the real detector does: the value as
 * decoded (a GS1 symbol starts with a group separator), and corner points in the upright picture.
 */
@Implements(BarcodeDetector.class)
public class ShadowBarcodeDetector {
    private static final Map<BarcodeFormat, Integer> formats = new EnumMap<>(BarcodeFormat.class);

    static {
        formats.put(BarcodeFormat.DATA_MATRIX, Barcode.DATA_MATRIX);
        formats.put(BarcodeFormat.QR_CODE, Barcode.QR_CODE);
        formats.put(BarcodeFormat.CODE_128, Barcode.CODE_128);
        formats.put(BarcodeFormat.EAN_13, Barcode.EAN_13);
        formats.put(BarcodeFormat.PDF_417, Barcode.PDF417);
    }

    /**
     * Always true in this stub, while the real detector answers false until its native part is
     * available on the device.
     */
    @Implementation
    protected boolean isOperational() {
        return true;
    }

    @Implementation
    protected SparseArray<Barcode> detect(Frame frame) {
        Frame.Metadata metadata = frame.getMetadata();
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        LuminanceSource source;
        Bitmap bitmap = frame.getBitmap();
        if (bitmap != null) {
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            source = new RGBLuminanceSource(width, height, pixels);
        } else {
            ByteBuffer buffer = frame.getGrayscaleImageData();
            byte[] luminance = new byte[buffer.remaining()];
            buffer.get(luminance);
            source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        SparseArray<Barcode> barcodes = new SparseArray<>();
        // ZXing finds a DataMatrix only over the middle of what it searches, so the whole image
        // and then windows half its size, an eighth apart, are searched; one Barcode a value
        decode(source, 0, 0, hints, metadata, barcodes);
        for (int top = 0; top + height / 2 <= height; top += Math.max(1, height / 8)) {
            for (int left = 0; left + width / 2 <= width; left += Math.max(1, width / 8)) {
                decode(source.crop(left, top, width / 2, height / 2), left, top, hints, metadata, barcodes);
            }
        }
        return barcodes;
    }

    /** Adds each code found in the source, whose top-left lies at left, top in the frame. */
    private static void decode(LuminanceSource source, int left, int top, Map<DecodeHintType, Object> hints,
                               Frame.Metadata metadata, SparseArray<Barcode> barcodes) {
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException e) {
            return;
        }
        for (Result result : results) {
            if (barcodes.get(result.getText().hashCode()) != null) continue;
            Barcode barcode = new Barcode();
            barcode.rawValue = result.getText();
            barcode.displayValue = barcode.rawValue;
            barcode.format = formats.containsKey(result.getBarcodeFormat())
                    ? formats.get(result.getBarcodeFormat()) : 0;
            // Always TEXT in this stub; the real detector sets the value's kind, such as URL or
            // PRODUCT, from its content.
            barcode.valueFormat = Barcode.TEXT;
            ResultPoint[] points = result.getResultPoints();
            barcode.cornerPoints = new Point[points.length];
            for (int i = 0; i < points.length; i++) {
                barcode.cornerPoints[i] = rotate(new ResultPoint(points[i].getX() + left, points[i].getY() + top),
                        metadata.getRotation(), metadata.getWidth(), metadata.getHeight());
            }
            barcodes.put(barcode.rawValue.hashCode(), barcode);
        }
    }

    /** A point of the frame as it lies in the upright picture that the frame's rotation gives. */
    private static Point rotate(ResultPoint point, int rotation, int width, int height) {
        int x = Math.round(point.getX());
        int y = Math.round(point.getY());
        switch (rotation) {
            case Frame.ROTATION_90: return new Point(height - y, x);
            case Frame.ROTATION_180: return new Point(width - x, height - y);
            case Frame.ROTATION_270: return new Point(y, width - x);
            default: return new Point(x, y);
        }
    }
}
