/*
 * Feeds decoded values straight to MainActivity.showBarcode and reads the result screen. The tests
 * check the raw value and parsed GS1 table, and the tone played. They also check the error
 * messages for non-GS1 text, a missing barcode and a failure code, and the registry section the
 * app fills from the local registry server. Values with a GTIN start a lookup, so those tests wait
 * for its progress text to hide before reading the result.
 */
package app.scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;

import drap.dris.barcode.MainActivity;
import drap.dris.barcode.R;
import host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {
    private static final String GS = Scans.GS;

    /** Opens the result of a scan, as the scanner hands it on. */
    private static void show(MainActivity activity, String rawValue, int resultCode) {
        // An open result is popped first, so each call shows a fresh result screen.
        if (activity.getCurrentFragment() instanceof ResultFragment) {
            activity.onBackPressed();
            StartApp.idle();
        }
        // A null value passes a null barcode, the path for a scan that found nothing.
        Barcode barcode = null;
        if (rawValue != null) {
            barcode = new Barcode();
            barcode.rawValue = rawValue;
        }
        activity.showBarcode(barcode, resultCode);
        StartApp.idle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String table(MainActivity activity, int id) {
        StringBuilder rows = new StringBuilder();
        TableLayout table = activity.findViewById(id);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            // Each row becomes label, value and ';', so a whole table compares as one string.
            rows.append(((TextView) row.getChildAt(0)).getText()).append(((TextView) row.getChildAt(1)).getText()).append(';');
        }
        return rows.toString();
    }

    private static void waitForRegistry(MainActivity activity) throws Exception {
        View progress = activity.findViewById(R.id.progressText);
        // The progress text is hidden once the registry lookup has ended, whether it found data or
        // failed.
        Scans.waitFor(() -> progress.getVisibility() == View.GONE);
    }

    @Test
    public void gs1CodeShowsRawValueFieldsAndPlaysSuccessTone() throws Exception {
        MainActivity activity = StartApp.start();
        show(activity, GS + "0105012345678900" + "17270600" + "10B2024X" + GS + "21SN000123", 0);
        assertEquals("[◆0105012345678900" + "17270600" + "10B2024X◆21SN000123]", text(activity, R.id.raw_value));
        // Day 00 of the expiry date is shown as xx.
        assertEquals("GTIN:05012345678900;Batch No:B2024X;Expiry:xx/06/2027;Serial No:SN000123;",
                table(activity, R.id.barcode_data));
        // Tone types are compared as numbers: a GS1 code plays 82 here, while text that is not GS1
        // plays 21 below.
        assertEquals(82, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    @Test
    public void nonGs1MissingBarcodeAndErrorCodeShowTheirMessages() throws Exception {
        MainActivity activity = StartApp.start();
        show(activity, "HELLO", 0);
        assertEquals(activity.getString(R.string.decode_error), text(activity, R.id.bd_error));
        assertEquals(21, ShadowToneGenerator.getPlayedTones().get(0).type());
        show(activity, null, 0);
        assertEquals(activity.getString(R.string.barcode_failure), text(activity, R.id.bd_error));
        show(activity, null, 7);
        // Status code 7 is named NETWORK_ERROR, as in the Play services common status codes.
        assertEquals("Error reading barcode: NETWORK_ERROR", text(activity, R.id.bd_error));
    }

    @Test
    public void registeredPackShowsRegistryDataStatusNoticeAndNewVersionLink() throws Exception {
        MainActivity activity = StartApp.start();
        // This GTIN, batch and serial match a line of registry.tsv, whose fields fill the table.
        show(activity, GS + "0105012345678917" + "10L77" + GS + "21SN9", 0);
        waitForRegistry(activity);
        assertEquals("product_name:Amoxicillin 250 mg capsules;manufacturer:Sample Labs;registration_no:REG-0117;",
                table(activity, R.id.remote_data_table));
        assertEquals("Store below 25 °C", text(activity, R.id.notice_text));
        activity.findViewById(R.id.new_version).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        // The new-version link ends with the pack's registration number.
        assertEquals("https://portal.example/products/REG-0117", link.getDataString());
        assertEquals(View.GONE, activity.findViewById(R.id.status).getVisibility());

        show(activity, GS + "0105012345678900" + "10B2024X" + GS + "21SN000123", 0);
        waitForRegistry(activity);
        // the status comes as HTML and shows as formatted text
        assertEquals("Registered", text(activity, R.id.status_text));
        StartApp.screenshot(activity, "registry-result");
    }

    @Test
    public void unknownPackMissingGtinAndUnreachableRegistryShowTheirMessages() throws Exception {
        MainActivity activity = StartApp.start();
        show(activity, GS + "0105012345678900" + "10OTHER", 0);
        waitForRegistry(activity);
        // A batch that no registry line has brings back empty data.
        assertEquals("No data found in ACME database", text(activity, R.id.verify_error));
        // With no GTIN the registry server answers 400, which is shown as a server error.
        show(activity, GS + "10B2024X", 0);
        waitForRegistry(activity);
        assertEquals("Sorry, server error occurred", text(activity, R.id.verify_error));
        // The port is taken and freed, so the next lookup finds nothing listening there and cannot
        // connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("registry.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
        show(activity, GS + "0105012345678900" + "10B2024X", 0);
        waitForRegistry(activity);
        assertEquals("Can't connect to server, please check your internet settings", text(activity, R.id.verify_error));
    }
}
