/*
 * Checks the main screen's navigation. The app opens on the scanner under its toolbar, and the
 * drawer opens from the toolbar button and holds five items. About and Support share one info
 * screen, with one section shown at a time. The web item starts a browser intent, and back returns
 * to the scanner before it closes the activity.
 */
package app.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import drap.dris.barcode.MainActivity;
import drap.dris.barcode.R;
import host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnScannerUnderToolbarAndDrawerOpensWithFiveItems() throws Exception {
        MainActivity activity = StartApp.start();
        assertTrue(Scans.fragment(activity, BarcodeCaptureFragment.class).isVisible());
        assertEquals("DRIS Barcode", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // the toolbar's navigation button, as the user taps it
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Any ImageButton among the toolbar's children is clicked; the navigation button is
            // one.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        // the drawer slides as the window is drawn, frame by frame
        for (int frame = 0; frame < 30; frame++) {
            // Thirty steps of 20 ms give the drawer 600 ms of looper time to finish sliding, with
            // a screenshot after each step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            StartApp.screenshot(activity, "drawer-open");
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertEquals(5, menu.size());
        assertEquals("Scan log", menu.findItem(R.id.menu_scan_log).getTitle().toString());
    }

    @Test
    public void aboutAndSupportEachShowTheirOwnSection() throws Exception {
        MainActivity activity = StartApp.start();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // performIdentifierAction runs the item's action as a tap on it would.
        nav.getMenu().performIdentifierAction(R.id.menu_about, 0);
        StartApp.idle();
        assertTrue(Scans.fragment(activity, InfoFragment.class).isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_about).getVisibility());
        // The support section stays hidden while About is shown; the next item swaps the two on
        // the same screen.
        assertEquals(View.GONE, activity.findViewById(R.id.info_support).getVisibility());
        nav.getMenu().performIdentifierAction(R.id.menu_support, 0);
        StartApp.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.info_about).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_support).getVisibility());
    }

    @Test
    public void webLinkOpensTheWebsiteInABrowser() throws Exception {
        MainActivity activity = StartApp.start();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.menu_dris, 0);
        // The started intent is only recorded by Robolectric, so no browser runs.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://portal.example", intent.getDataString());
    }

    @Test
    public void backReturnsToScannerThenClosesTheApp() throws Exception {
        MainActivity activity = StartApp.start();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.menu_about, 0);
        StartApp.idle();
        // The first back leaves the info screen for the scanner without closing the activity.
        activity.onBackPressed();
        StartApp.idle();
        assertTrue(Scans.fragment(activity, BarcodeCaptureFragment.class).isVisible());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // On the scanner, back finishes the activity at once, with no looper run needed.
        assertTrue(activity.isFinishing());
    }
}
