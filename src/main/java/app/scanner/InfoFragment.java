/*
 * Shows one of two info panels, about or support, chosen by a section name set from outside.
 * setSection stores the name and switches the views at once, and onResume applies it again once a
 * section has been set. Any other name hides both panels.
 */
package app.scanner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import drap.dris.barcode.R;

public class InfoFragment extends Fragment {
    private String section;
    RelativeLayout aboutView;
    View supportView;

    /**
     * Both panels are hidden first so that only the matching one ends up visible.
     */
    private void updateVisibility() {
        supportView.setVisibility(View.GONE);
        aboutView.setVisibility(View.GONE);
        switch (section) {
            case "about":
                aboutView.setVisibility(View.VISIBLE);
                break;
            case "support":
                supportView.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        supportView = view.findViewById(R.id.info_support);
        aboutView = view.findViewById(R.id.info_about);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    /**
     * Needs the views bound by onViewCreated, since the switch happens right away.
     */
    public void setSection(String section) {
        this.section = section;
        updateVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped while no section has been set.
        if (section != null) updateVisibility();
    }
}
