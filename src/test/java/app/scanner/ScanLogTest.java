/*
 * Checks the scan log. Each live scan is stored in the app's preferences as a string set named
 * scan_log, with its picture in the files folder. The log screen lists entries newest first with
 * time, value and picture. The tests also cover the empty log, opening a logged scan without a
 * tone, back navigation across recreation, and the cap of 50 entries that drops the oldest entry
 * and deletes its file.
 */
package app.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import drap.dris.barcode.MainActivity;
import drap.dris.barcode.R;
import host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ScanLogTest {

    private static SharedPreferences log(MainActivity activity) {
        return activity.getSharedPreferences("drap.dris.barcode.pref", Context.MODE_PRIVATE);
    }

    /** A live camera scan, until it is logged and the log holds the given number of entries. */
    private static void scan(MainActivity activity, String contents, int entries) throws Exception {
        // An open result is left first, so the frame goes to the scanner screen.
        if (activity.getCurrentFragment() instanceof ResultFragment) {
            activity.onBackPressed();
            StartApp.idle();
        }
        Set<String> before = log(activity).getStringSet("scan_log", new HashSet<>());
        shadowOf(Scans.camera(activity)).invokePreviewCallback(Scans.frame(contents, 320, 240));
        Scans.waitFor(() -> {
            Set<String> now = log(activity).getStringSet("scan_log", new HashSet<>());
            // Both conditions are needed: at the cap the size stays 50 while one entry replaces
            // another.
            return !now.equals(before) && now.size() == entries;
        });
    }

    private static ListView openLog(MainActivity activity, int rows) throws Exception {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.menu_scan_log, 0);
        ListView list = activity.findViewById(R.id.scanLog);
        // Waits until the list has laid out the expected number of rows.
        Scans.waitFor(() -> list.getChildCount() == rows);
        return list;
    }

    @Test
    public void logListsScansNewestFirstWithTimeValueAndPicture() throws Exception {
        MainActivity activity = StartApp.start();
        scan(activity, "0105012345678900" + "10FIRST", 1);
        // Entries start with their time to the second, as the seeded ones show, so the two scans
        // need distinct seconds to sort.
        Thread.sleep(1100);
        scan(activity, "0105012345678900" + "10SECOND", 2);
        ListView list = openLog(activity, 2);
        StartApp.screenshot(activity, "scan-log");
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            // The newest scan, SECOND, comes first.
            assertTrue(((TextView) row.findViewById(R.id.scanlog_value)).getText().toString()
                    .endsWith(i == 0 ? "SECOND" : "FIRST"));
            assertFalse(((TextView) row.findViewById(R.id.scanlog_time)).getText().toString().isEmpty());
            assertNotNull(((ImageView) row.findViewById(R.id.scanlog_image)).getDrawable());
        }
        // the phone is turned on the log: it lists them again
        ListView turned = StartApp.controller.recreate().get().findViewById(R.id.scanLog);
        Scans.waitFor(() -> turned.getChildCount() == 2);
    }

    @Test
    public void emptyLogShowsTheEmptyText() throws Exception {
        MainActivity activity = StartApp.start();
        openLog(activity, 0);
        View empty = activity.findViewById(R.id.scanLogEmpty);
        Scans.waitFor(() -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void tapOpensTheScanWithItsPictureSilentlyAndBackReturnsToTheLog() throws Exception {
        MainActivity activity = StartApp.start();
        scan(activity, Scans.REGISTERED, 1);
        ListView list = openLog(activity, 1);
        // Tones played so far; the count must not grow when a logged scan is opened.
        int tones = ShadowToneGenerator.getPlayedTones().size();
        list.getChildAt(0).performClick();
        StartApp.idle();
        assertTrue(activity.getCurrentFragment() instanceof ResultFragment);
        assertNotNull(((ImageView) activity.findViewById(R.id.barcode_image)).getDrawable());
        assertEquals(tones, ShadowToneGenerator.getPlayedTones().size());
        // the phone is turned: the activity is recreated
        activity = StartApp.controller.recreate().get();
        // Back after recreation still returns to the log, so the back stack survives it.
        activity.onBackPressed();
        StartApp.idle();
        assertTrue(Scans.fragment(activity, ScanLogFragment.class).isVisible());
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.menu_about, 0);
        StartApp.idle();
        // About replaces the log; opening it again still lists the one entry.
        assertFalse(Scans.fragment(activity, ScanLogFragment.class).isVisible());
        openLog(activity, 1);
    }

    @Test
    public void the51stScanDropsTheOldestEntryAndItsPicture() throws Exception {
        MainActivity activity = StartApp.start();
        Set<String> old = new HashSet<>();
        for (int i = 0; i < 50; i++) {
            String name = "old" + i + ".png";
            assertTrue(new File(activity.getFilesDir(), name).createNewFile());
            // scanned text may hold '|' and '/'
            old.add(String.format("202001010000%02d|{\"rawValue\":\"OLD|%d/\"}|%s", i, i, name));
        }
        // Seeded entries read: a 14-digit time, the scan as JSON and the picture name, joined by
        // '|', with old0 the earliest. commit writes them at once so the app sees all fifty.
        log(activity).edit().putStringSet("scan_log", old).commit();
        // The log is full, so the new scan must leave the size at 50.
        scan(activity, Scans.REGISTERED, 50);
        // Only the oldest entry's picture is deleted.
        assertFalse(new File(activity.getFilesDir(), "old0.png").exists());
        assertTrue(new File(activity.getFilesDir(), "old1.png").exists());
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.menu_scan_log, 0);
        ListView list = activity.findViewById(R.id.scanLog);
        // getCount counts the adapter's items, not the rows laid out.
        Scans.waitFor(() -> list.getCount() == 50);
    }
}
