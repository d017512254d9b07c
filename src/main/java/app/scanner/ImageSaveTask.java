/*
 * Runs off the UI thread to turn one detected barcode into a saved snapshot and a scan log entry.
 * A caller first calls setFrame with an NV21 camera frame or setBitmap with a processed image,
 * then runs the task. run crops around the barcode's bounding box, writes a PNG into app storage
 * under a random name, and records the scan in shared preferences. The static activeResultFragment
 * is shared with ResultFragment, which sets it on resume and clears it on pause; run polls it
 * until it is set, then hands the file name to that fragment on its UI thread.
 */
package app.scanner;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import com.google.gson.Gson;

import drap.dris.barcode.MainActivity;
import drap.dris.barcode.ui.camera.GraphicOverlay;

import com.google.android.gms.vision.barcode.Barcode;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Crops a snapshot of a detected barcode, saves it as an image file
 * and logs the scan, off the UI thread.
 */
public class ImageSaveTask implements Runnable {
    /**
     * Set by ResultFragment.onResume and cleared by its onPause; both constructors reset it to
     * null, so run waits for a fragment resumed after this task was built.
     */
    public static ResultFragment activeResultFragment;
    // Format used to save snapshots
    private static final Bitmap.CompressFormat imageFormat = Bitmap.CompressFormat.PNG;
    /**
     * The lowercased enum name, giving the extension "png" for the PNG format above.
     */
    private static final String fileExtension = imageFormat.toString().toLowerCase();

    private Context context;
    private GraphicOverlay overlay;
    // Image data set by setFrame or setBitmap
    private byte[] frameData;
    private Bitmap bitmap;
    private int frameWidth;
    private int frameHeight;
    private Rect cropRect;
    private Barcode barcode;
    /**
     * Stays false after setFrame, which selects the NV21 path in run; only setBitmap sets it.
     */
    private Boolean useBitmap = false;

    ImageSaveTask(Context context) {
        this.context = context;
        activeResultFragment = null;
    }

    ImageSaveTask(Context context, GraphicOverlay overlay) {
        this.context = context;
        this.overlay = overlay;
        activeResultFragment = null;
    }

    /**
     * Pads the bounding box by cropWidth on each side and by minHeight above and below, then
     * clamps to the frame. Example: box left 50 and right 150 with cropWidth 300 gives left -250,
     * clamped to 0, and right 450, clamped to frameWidth if that is smaller.
     */
    private Bitmap cropBitmap(Bitmap rawBitmap, int cropWidth, int minHeight) {
        int top = cropRect.top - minHeight;
        int bottom = cropRect.bottom + minHeight;
        int left = cropRect.left - cropWidth;
        int right = cropRect.right + cropWidth;
        if (left < 0) left = 0;
        if (top < 0) top = 0;
        if (right > frameWidth) right = frameWidth;
        if (bottom > frameHeight) bottom = frameHeight;
        return Bitmap.createBitmap(rawBitmap, left, top, right - left, bottom - top);
    }

    /**
     * Crops the NV21 frame into a JPEG at quality 50. The box's top and bottom give the frame's x
     * range, and its left and right are mirrored against the frame height to give the y range,
     * matching the 90 degree turn that decodeAndRotate applies later. Example: frame height 480,
     * box left 100 and right 200, cropWidth 300 gives y from -20, clamped to 0, to 680, clamped to
     * 480.
     */
    private byte[] cropToJpeg(byte[] data, int cropWidth, int minHeight) {
        YuvImage croppedImage = new YuvImage(data, ImageFormat.NV21, frameWidth, frameHeight, null);
        int top = cropRect.top - minHeight;
        int left = croppedImage.getHeight() - cropRect.right - cropWidth;
        int bottom = cropRect.bottom + minHeight;
        int right = croppedImage.getHeight() - cropRect.left + cropWidth;
        if (top < 0) top = 0;
        if (left < 0) left = 0;
        if (bottom > frameWidth) bottom = frameWidth;
        if (right > frameHeight) right = frameHeight;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        croppedImage.compressToJpeg(new Rect(top, left, bottom, right), 50, outStream);
        return outStream.toByteArray();
    }

    /**
     * Builds a 16-character name from 36 lowercase letters and digits; the name is not checked
     * against existing files.
     */
    private static String randomFileBase() {
        String allowedChars = "0123456789qwertyuiopasdfghjklzxcvbnm";
        Random random = new Random();
        StringBuilder builder = new StringBuilder(16);
        for (int i = 0; i < 16; i++)
            builder.append(allowedChars.charAt(random.nextInt(allowedChars.length())));
        return builder.toString();
    }

    /**
     * Writes the bitmap to the app's files directory and returns the bare file name, which
     * ResultFragment.showImage and the scan log resolve against the same directory. On an
     * IOException it shows a snackbar and still returns the name. The bitmap is recycled either
     * way, so callers must not draw it afterwards.
     */
    private String saveBitmapFile(Bitmap bitmap, String fileBase) {
        String fileName = fileBase + "." + fileExtension;
        String imageFile = context.getFilesDir() + "/" + fileName;
        try {
            FileOutputStream imageStream = new FileOutputStream(imageFile);
            bitmap.compress(imageFormat, 50, imageStream);
            imageStream.close();
        } catch (IOException e) {
            // The image scan's task has no overlay; the window's content view holds the message then.
            View parent = overlay != null ? overlay : ((Activity) context).findViewById(android.R.id.content);
            Snackbar msgSnackbar = Snackbar.make(parent, "Unable to save snapshot of barcode", Snackbar.LENGTH_LONG);
            msgSnackbar.show();
        }
        bitmap.recycle();
        return fileName;
    }

    /**
     * Keeps at most 49 older entries plus the new one, so the log holds up to 50. Each entry
     * starts with a yyyyMMddHHmmss stamp, so reverse string order puts the newest first. Example:
     * 52 stored entries keep the newest 49, delete the image files of the other 3, and then store
     * 50.
     */
    private void logScan(Barcode barcode, String imageName) {
        int maxLogs = 49;
        String strVal;
        int i, len;
        SharedPreferences sharedPref = context.getSharedPreferences("drap.dris.barcode.pref", Context.MODE_PRIVATE);
        Set<String> scanLog = sharedPref.getStringSet("scan_log", new HashSet<>());
        List<String> dateList = new ArrayList<String>(scanLog);
        // Sort items in reverse chronological order
        Collections.sort(dateList, Collections.reverseOrder());
        List<String> trimList = new ArrayList<String>();
        for (i=0, len=Math.min(dateList.size(), maxLogs); i < len; i++)
            trimList.add(dateList.get(i));
        // Delete thumbnail files which are no longer needed
        for (i=trimList.size(), len=dateList.size(); i < len; i++) {
            strVal = dateList.get(i);
            String token[] = strVal.split("\\|");
            // The last field of each dropped entry is its image file name.
            context.deleteFile(token[token.length - 1]);
        }
        // Append new item to list
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String time = dateFormat.format(currentTime);
        // The entry format is time|barcode JSON|file name; the JSON may itself hold '|', so readers
        // take the first and last fields.
        strVal = time + "|" + new Gson().toJson(barcode) + "|" + imageName;
        // Because the log is a set, two identical entry strings would collapse into one element;
        // the random file name at the end keeps entries apart.
        trimList.add(strVal);
        // Save list of items as set
        Set<String> saveList = new HashSet<String>(trimList);
        SharedPreferences.Editor sharedEditor = sharedPref.edit();
        sharedEditor.putStringSet("scan_log", saveList);
        sharedEditor.apply();
        // Flag the scan log for reloading
        MainActivity.reloadScanLog = true;
    }

    /**
     * Decodes the JPEG, turns it by rotateDegrees, and scales both axes by imageWidth divided by
     * the original height, so after a 90 degree turn the result is imageWidth wide with its aspect
     * ratio kept. Example: a 300 by 400 crop with imageWidth 800 scales by 2 and comes out 800 by
     * 600.
     */
    private Bitmap decodeAndRotate(byte[] imageData, int imageWidth, int rotateDegrees) {
        Bitmap origImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotateDegrees);
        float origWidth = origImage.getWidth();
        float origHeight = origImage.getHeight();
        matrix.postScale((origWidth / origHeight * imageWidth) / origWidth, imageWidth / origHeight);
        return Bitmap.createBitmap(origImage, 0, 0, origImage.getWidth(), origImage.getHeight(), matrix, false);
    }

    @Override
    public void finalize() {
        // Another task may be handing off to the shown result view, so only a hidden one is released.
        ResultFragment fragment = activeResultFragment;
        if (fragment != null && fragment.isHidden()) activeResultFragment = null;
    }

    /**
     * Uses the bitmap's own size as the frame bounds for clamping in cropBitmap, so the bounding
     * box must be in this bitmap's coordinates.
     */
    public void setBitmap(Bitmap processedImage, Barcode barcode) {
        this.bitmap = processedImage;
        frameWidth = bitmap.getWidth();
        frameHeight = bitmap.getHeight();
        cropRect = barcode.getBoundingBox();
        this.barcode = barcode;
        useBitmap = true;
    }

    /**
     * The frame data must be NV21 at the given size, since cropToJpeg reads it that way.
     */
    public void setFrame(byte[] frameData, int frameWidth, int frameHeight, Barcode barcode) {
        this.frameData = frameData;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        cropRect = barcode.getBoundingBox();
        this.barcode = barcode;
    }

    @Override
    public void run() {
        Bitmap imageBitmap;
        // Both branches crop 300 pixels left and right of the box and 40 pixels above and below
        // it.
        if (!useBitmap) {
            // Convert YUV format to JPEG then to PNG after rotating
            byte[] croppedData = cropToJpeg(frameData, 300, 40);
            imageBitmap = decodeAndRotate(croppedData, 800, 90);
        } else {
            imageBitmap = cropBitmap(bitmap, 300, 40);
        }
        String fileName = saveBitmapFile(imageBitmap, randomFileBase());
        imageBitmap.recycle();
        logScan(barcode, fileName);
        // Loop until fragment and associated view becomes active
        Fragment mainFragment;
        // Polls every 50 ms until a result fragment is resumed. Reading the field once into a
        // local keeps a later clear from turning it null between the check and its use.
        while ((mainFragment = activeResultFragment) == null) {
            try { Thread.sleep(50);} catch (InterruptedException e) { e.printStackTrace(); }
        }
        // The fragment may pause before the posted work runs, so the field is read again on the UI
        // thread, and a null skips the image.
        mainFragment.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                ResultFragment fragment = activeResultFragment;
                if (fragment != null) fragment.showImage(fileName);
            }
        });
    }

}
