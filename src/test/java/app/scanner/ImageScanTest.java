/*
 * Drives the image-scan screen as a user would: the drawer opens a picture picker, the test hands
 * back a PNG made by Scans.picture, and a tap on the start button decodes it. The tests then wait
 * through Scans.waitFor, while the app's own threads work, for the result screen, the scan log, a
 * snackbar or a toast. They cover a found code, back navigation, a failed snapshot save, a blank
 * picture and a file that does not exist.
 */
package app.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import drap.dris.barcode.MainActivity;
import drap.dris.barcode.R;
import host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageScanTest {

    /** Drawer "scan image", the picker hands back the picture, then the start button. */
    static void scanPicture(MainActivity activity, Uri picture) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.menu_scan_image, 0);
        // Robolectric records the picker request instead of launching it, so the test reads it
        // back and answers it itself.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // the picker covers the app while the user picks
        StartApp.controller.pause().stop();
        // The picture Uri comes back as the result's data, as it would from a gallery app.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        // Bringing the activity back to the front and idling the main looper lets the screen take
        // in the picked picture before the button is tapped.
        StartApp.controller.restart().resume();
        StartApp.idle();
        activity.findViewById(R.id.startImgScan).performClick();
    }

    @Test
    public void pictureWithDataMatrixOpensResultWithSavedCropAndLogsIt() throws Exception {
        MainActivity activity = StartApp.start();
        scanPicture(activity, Scans.picture(activity, Scans.REGISTERED));
        // The picked picture is already on screen here; the result screen comes later, from
        // another thread.
        assertNotNull(((ImageView) activity.findViewById(R.id.add_image)).getDrawable());
        Scans.waitFor(() -> activity.getCurrentFragment() instanceof ResultFragment);
        ImageView crop = activity.findViewById(R.id.barcode_image);
        Scans.waitFor(() -> crop.getDrawable() != null);
        assertTrue(((TextView) activity.findViewById(R.id.raw_value)).getText().toString().contains("21SN000123"));
        // Exactly one scan-log entry is written for this scan.
        assertEquals(1, activity.getSharedPreferences("drap.dris.barcode.pref", Context.MODE_PRIVATE)
                .getStringSet("scan_log", null).size());
        StartApp.screenshot(activity, "image-scan-result");
    }

    @Test
    public void backFromItsResultReturnsToThePicture() throws Exception {
        MainActivity activity = StartApp.start();
        scanPicture(activity, Scans.picture(activity, Scans.REGISTERED));
        Scans.waitFor(() -> activity.getCurrentFragment() instanceof ResultFragment);
        activity.onBackPressed();
        StartApp.idle();
        assertTrue(Scans.fragment(activity, ImageScanFragment.class).isVisible());
    }

    @Test
    public void snapshotThatCannotBeSavedIsReported() throws Exception {
        MainActivity activity = StartApp.start();
        // the files folder can't be written: a plain file stands in its place
        File files = activity.getFilesDir();
        // Deleting the folder succeeds only while it is empty; the assert stops the test if the
        // setup did not take.
        assertTrue(files.delete() && files.createNewFile());
        scanPicture(activity, Scans.picture(activity, Scans.REGISTERED));
        // The failure comes as a Material snackbar, found by the library's own text id.
        Scans.waitFor(() -> activity.findViewById(R.id.snackbar_text) != null);
        assertEquals("Unable to save snapshot of barcode",
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void pictureWithoutBarcodeSaysSoAndGivesTheButtonBack() throws Exception {
        MainActivity activity = StartApp.start();
        scanPicture(activity, Scans.picture(activity, null));
        View start = activity.findViewById(R.id.startImgScan);
        // Both the toast and the start button showing again are awaited before the text is
        // checked.
        Scans.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && start.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.barcode_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadablePictureSaysItCannotBeLoaded() throws Exception {
        MainActivity activity = StartApp.start();
        // No file of this name is written, so loading the Uri fails.
        scanPicture(activity, Uri.fromFile(new java.io.File(activity.getCacheDir(), "none.png")));
        Scans.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.img_load_failure), ShadowToast.getTextOfLatestToast());
    }
}
