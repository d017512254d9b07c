/*
 * Holds one scan log row. The yyyyMMddHHmmss stamp is reformatted for display and left null if it
 * fails to parse, and the barcode is rebuilt from its Gson JSON.
 */
package app.scanner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.google.gson.Gson;

import com.google.android.gms.vision.barcode.Barcode;

class ScanLogEntry {
    String timestamp;
    Barcode barcode;
    String imageName;

    public ScanLogEntry(String time, String jsonData, String imageName) {
        String pattern = "yyyyMMddHHmmss";
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        try {
            Date parsedDate = dateFormat.parse(time);
            // After parsing, the same formatter is reused with the display pattern.
            dateFormat.applyPattern("dd/MMM/yyyy hh:mm aa");
            if (parsedDate != null) this.timestamp = dateFormat.format(parsedDate);
        } catch(Exception e) {
            e.printStackTrace();
        }
        this.barcode = new Gson().fromJson(jsonData, Barcode.class);
        this.imageName = imageName;
    }

}
