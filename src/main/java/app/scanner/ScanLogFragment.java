/*
 * Lists the stored scan log, newest first, by reading the string set that ImageSaveTask.logScan
 * writes to shared preferences. A load happens when the fragment becomes visible while
 * MainActivity.reloadScanLog is set. The flag is cleared, the entries are parsed on a background
 * thread, and the list adapter or the empty message is applied on the UI thread. onActivityCreated
 * supplies the activity used for that hand-off and triggers a load when the fragment starts out
 * visible.
 */
package app.scanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import drap.dris.barcode.MainActivity;
import drap.dris.barcode.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Scan log
 */
public final class ScanLogFragment extends Fragment {
    private Context context;
    private MainActivity mainActivity;
    // Fragment widgets
    private ListView scanLogList;
    private TextView emptyText;

    /**
     * Newest first; the JSON runs from the first '|' to the last, as it may hold '|' itself.
     */
    private ArrayList<ScanLogEntry> loadScanLog(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("drap.dris.barcode.pref", Context.MODE_PRIVATE);
        Set<String> scanLog = sharedPref.getStringSet("scan_log", new HashSet<>());
        List<String> dateList = new ArrayList<>(scanLog);
        Collections.sort(dateList, Collections.reverseOrder());
        ArrayList<ScanLogEntry> logList = new ArrayList<>();
        for (String strVal : dateList) {
            String[] token = strVal.split("\\|");
            // Example: the entry T|{"v":"a|b"}|n.png splits into four tokens, yet the substring
            // from after "T|" up to the last '|' recovers the whole JSON, and the last token gives
            // n.png.
            String jsonData = strVal.substring(token[0].length() + 1, strVal.lastIndexOf('|'));
            ScanLogEntry logEntry = new ScanLogEntry(token[0], jsonData, token[token.length - 1]);
            logList.add(logEntry);
        }
        return logList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scanLogList = view.findViewById(R.id.scanLog);
        emptyText = view.findViewById(R.id.scanLogEmpty);
        context = view.getContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mainActivity = (MainActivity)getActivity();
        // A log restored as the shown screen gets no onHiddenChanged, so it loads here.
        if (!isHidden()) onHiddenChanged(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.scanlog, container, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Initial load or new item added
            if (MainActivity.reloadScanLog) {
                // The flag is cleared before the load, so a scan logged during the load sets it
                // again and triggers a reload on the next show.
                MainActivity.reloadScanLog = false;
                emptyText.setVisibility(View.GONE);
                // Parsing the log and building the adapter run off the UI thread; only setting the
                // adapter or the empty text is posted back.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<ScanLogEntry> entries = loadScanLog(context);
                        ScanLogAdapter scanLogAdapter = new ScanLogAdapter(context, entries);
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (entries.size() > 0) {
                                    scanLogList.setAdapter(scanLogAdapter);
                                } else {
                                    emptyText.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }).start();
            }
        }
    }

}
