package app.scanner;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;

import drap.dris.barcode.MainActivity;
import drap.dris.barcode.R;

import java.util.List;

/**
 * Rows of the scan log: the scan's time, the barcode's raw value and its saved picture; a tap on a
 * row opens that scan's result.
 */
class ScanLogAdapter extends ArrayAdapter<ScanLogEntry> {

    ScanLogAdapter(Context context, List<ScanLogEntry> entries) {
        // Resource 0 because getView() inflates its own row layout.
        super(context, 0, entries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still shows its last entry, so every field and the click listener are set
        // again below.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.scanlog_row, parent, false);
        }
        // If the picture file is missing or unreadable, decodeFile gives null and the row shows no
        // image.
        final ScanLogEntry entry = getItem(position);
        ((TextView) row.findViewById(R.id.scanlog_time)).setText(entry.timestamp);
        ((TextView) row.findViewById(R.id.scanlog_value)).setText(entry.barcode.rawValue);
        // the entry's third field is the picture's file name in the app's files folder
        String imagePath = getContext().getFilesDir() + "/" + entry.imageName;
        ((ImageView) row.findViewById(R.id.scanlog_image)).setImageBitmap(BitmapFactory.decodeFile(imagePath));
        // The context must be the MainActivity, as the cast requires. The tap opens the saved
        // barcode and picture as a successful scan.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getContext()).showNamedBarcode(entry.barcode, entry.imageName,
                        CommonStatusCodes.SUCCESS);
            }
        });
        return row;
    }
}
