/*
 * Scans a picked image for a barcode by trying the original and a set of smaller and inverted
 * grayscale copies in turn. The start button shows a spinner and runs loadAndScan on a background
 * thread, which loads the image from imageUri, builds the list of variants and runs the detector
 * on each until one yields a barcode. A hit keeps that variant as the bitmap and goes through
 * onBarcodeDetected, which saves it on another thread and shows the barcode through MainActivity.
 * Toasts and the spinner are posted to the UI thread because the scan runs off it. setImageUri
 * must be called before a scan.
 */
package app.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import drap.dris.barcode.MainActivity;
import drap.dris.barcode.R;

import java.util.ArrayList;

public final class ImageScanFragment extends Fragment
        implements BarcodeTracker.Listener {

    private MainActivity activity;
    private ImageView imageView, spinnerView;
    /**
     * Target sizes for the longer side, largest first, so bigger copies are tried before smaller
     * ones.
     */
    private static final int[] scaleSizes = new int[]{2000, 1600, 1200, 1000, 800, 600, 400, 200};
    private Uri imageUri;
    private Bitmap bitmap;
    private ImageSaveTask barcodeProcessor;
    private BarcodeDetector detector;
    /**
     * Created in onActivityCreated, filled for one scan and cleared at its end.
     */
    private ArrayList<Bitmap> bitmaps;
    private AnimationDrawable spinnerAnimation;
    private Button startButton;

    // Queues the image and its downscaled copies, each also as inverted grayscale.
    private void addScaledVariants(Bitmap bitmap) {
        bitmaps.add(bitmap);
        bitmaps.add(toInvertedGray(bitmap));
        for (int size : scaleSizes) {
            Bitmap bitmapSave = scaleBitmap(bitmap, size, 0);
            if (bitmapSave != null) {
                Bitmap grayInverted = toInvertedGray(bitmapSave);
                bitmaps.add(bitmapSave);
                bitmaps.add(grayInverted);
            }
        }
    }

    private Bitmap toInvertedGray(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();

        Bitmap bmpGrayscale = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // Zero saturation turns each pixel gray.
        cm.setSaturation(0);
        ColorMatrix cm2 = new ColorMatrix();
        // Each color channel c becomes 255 - c while alpha is kept.
        cm2.set(new float[]{
                -1.0f, 0.0f, 0.0f, 0.0f, 255.0f,
                0.0f, -1.0f, 0.0f, 0.0f, 255.0f,
                0.0f, 0.0f, -1.0f, 0.0f, 255.0f,
                0.0f, 0.0f, 0.0f, 1.0f, 0.0f});
        // preConcat applies the gray step before the inversion, so a pixel that grays to 200 comes
        // out as 55.
        cm2.preConcat(cm);

        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm2);
        paint.setColorFilter(f);
        c.drawBitmap(src, 0, 0, paint);
        return bmpGrayscale;
    }

    private Bitmap scaleBitmap(Bitmap bmp, int size, int rotation) {
        int originalWidth = bmp.getWidth();
        int originalHeight = bmp.getHeight();

        int maxDimension = Math.max(originalWidth, originalHeight);

        // Returns null rather than enlarging, so only real reductions are added.
        if (maxDimension <= size) return null;

        // The longer side becomes exactly size; 3000 by 2000 with size 1200 gives 0.4 and a 1200
        // by 800 copy.
        float scaleFactor = size / (float) maxDimension;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleFactor, scaleFactor);

        // The only call here passes 0, so no rotation is applied in this fragment.
        if (rotation != 0) matrix.postRotate(rotation);

        // The last argument turns on filtering, which smooths the reduced image.
        return Bitmap.createBitmap(bmp, 0, 0, originalWidth, originalHeight, matrix, true);
    }

    private void stopSpinner() {
        spinnerAnimation.stop();
        spinnerView.setVisibility(View.GONE);
        startButton.setVisibility(View.VISIBLE);
    }

    private void startSpinner() {
        startButton.setVisibility(View.GONE);
        spinnerView.setVisibility(View.VISIBLE);
        spinnerAnimation.start();
    }

    private boolean detectBarcode(Bitmap bitmap) {
        Frame frame = new Frame.Builder().setBitmap(bitmap).build();
        SparseArray<Barcode> barcodes = detector.detect(frame);

        if (barcodes.size() > 0) {
            // The matching variant is stored so the save uses the bitmap whose coordinates the
            // barcode's box refers to.
            this.bitmap = bitmap;
            // Only the first barcode found in a variant is used.
            onBarcodeDetected(barcodes.valueAt(0));
            return true;
        }
        return false;
    }

    private void showToast(final int msg) {
        // Called from the scan thread, so the toast is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void loadAndScan() {
        startSpinner();
        Context context = activity.getApplicationContext();
        try {
            bitmap = MediaStore.Images.Media.getBitmap(
                    context.getContentResolver(), imageUri);
        } catch (Exception e) {
            // A load failure ends the scan early; the spinner is still stopped by the caller's
            // UI-thread step.
            showToast(R.string.img_load_failure);
            return;
        }

        addScaledVariants(bitmap);
        // A new detector is built for each scan.
        detector = new BarcodeDetector.Builder(context).build();
        boolean barcodeFound = false;
        for (Bitmap bmp : bitmaps) {
            // The assignment keeps the result so the check below knows whether any variant
            // matched.
            if (barcodeFound = detectBarcode(bmp)) break;
        }

        if (!barcodeFound) showToast(R.string.barcode_not_found);

        // Cleared so the next scan starts from an empty list.
        bitmaps.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imageView = view.findViewById(R.id.add_image);
        imageView.setVisibility(View.VISIBLE);
        startButton = view.findViewById(R.id.startImgScan);
        spinnerView = view.findViewById(R.id.progressSpinner);
        spinnerView.setBackgroundResource(R.drawable.loader_sqr);
        // The loader drawable set as background is the frame animation the spinner starts and
        // stops.
        spinnerAnimation = (AnimationDrawable)spinnerView.getBackground();
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startSpinner();
                // Loading and detection run off the UI thread; the spinner is stopped on the UI
                // thread once loadAndScan returns, hit or not.
                new Thread(new Runnable() {
                    public void run() {
                        loadAndScan();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopSpinner();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Must be set before a scan starts, since loadAndScan reads from this URI.
     */
    public void setImageUri(Uri uri) { imageUri = uri; }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (MainActivity)getActivity();
        // Replaced on each detection; this instance is only a starting value.
        barcodeProcessor = new ImageSaveTask(activity);
        bitmaps = new ArrayList<Bitmap>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.img_capture, container, false);
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {
        // Results are dropped if another fragment is shown.
        if (activity.getCurrentFragment() != this) return;
        // A new task each time, so a save still running keeps its own bitmap and barcode.
        barcodeProcessor = new ImageSaveTask(activity);
        barcodeProcessor.setBitmap(bitmap,barcode);
        new Thread(barcodeProcessor).start();
        activity.showBarcode(barcode, CommonStatusCodes.SUCCESS);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activity.getCurrentFragment() != this) return;
        // Resets the button and spinner in case a scan ended while the fragment was hidden.
        stopSpinner();
        if (imageUri != null) imageView.setImageURI(imageUri);
    }
}
