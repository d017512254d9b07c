/*
 * Hosts a drawer-driven screen that switches between a camera scanner, an image scanner, a result
 * view, an info view and a scan log by hiding and showing fragments held in one placeholder. Every
 * fragment is added once, hidden, and `showFragment` then swaps which one is visible, tracking the
 * current and previous screens. Picking an image from the gallery goes through request code 515
 * into the image scanner, while decoded barcodes reach the result view as fragment arguments. The
 * current and previous fragments are saved with the instance state and looked up again from the
 * fragment manager on recreation, so `initFragments` runs only on a first start.
 */
package drap.dris.barcode;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import com.google.android.gms.vision.barcode.Barcode;
import app.scanner.BarcodeCaptureFragment;
import app.scanner.ImageScanFragment;
import app.scanner.InfoFragment;
import app.scanner.ResultFragment;
import app.scanner.ScanLogFragment;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /** Set when the scan log is to load its entries again when it is next shown. */
    public static boolean reloadScanLog = false;
    // fragment management
    private FragmentManager fragmentManager;
    /**
     * Holds the five fragments in the order they are added to the placeholder; only
     * `initFragments` iterates it.
     */
    private Fragment[] fragments;
    private BarcodeCaptureFragment scanFragment;
    private ImageScanFragment imageFragment;
    private ResultFragment resultFragment;
    private InfoFragment infoFragment;
    private ScanLogFragment logFragment;

    /**
     * The screen that was visible before the current one; `onBackPressed` uses it to decide
     * whether Back from the result view returns there or to the scanner.
     */
    private Fragment previousFragment;
    private Fragment currentFragment;

    private DrawerLayout drawerLayout;

    /** Creates all fragments and adds them hidden to the placeholder. */
    private void initFragments() {
        // init fragments
        fragmentManager = getSupportFragmentManager();
        scanFragment = new BarcodeCaptureFragment();
        imageFragment = new ImageScanFragment();
        resultFragment = new ResultFragment();
        infoFragment = new InfoFragment();
        logFragment = new ScanLogFragment();
        fragments = new Fragment[]{scanFragment, imageFragment,
                resultFragment, infoFragment, logFragment};

        // add all fragments to activity when activity created, and use hide/show to toggle
        // between them
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Adding and hiding each fragment in the same transaction keeps all of them invisible
        // until `showFragment` reveals one.
        for (Fragment fragment: fragments) {
            transaction.add(R.id.placeholder, fragment);
            transaction.hide(fragment);
        }
        transaction.commit();
    }

    private void pickImage() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");
        // The 515 request code must match the case in `onActivityResult` that hands the picked
        // image to the image scanner.
        startActivityForResult(pickIntent, 515);
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // hide the previous fragment and show the target one
        previousFragment = currentFragment;
        currentFragment = fragment;
        // On the very first call there is no previous fragment, so nothing is hidden.
        if (previousFragment != null) {
            transaction.hide(previousFragment);
        }

        // Set before `show` so the fade animations apply to the fragment being revealed.
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out,
                R.anim.fade_in, R.anim.fade_out);
        transaction.show(currentFragment);

        // The first screen shown is kept off the back stack, so popping the stack can never leave
        // the placeholder empty.
        if (previousFragment != null) {
            transaction.addToBackStack(null);
        }

        transaction.commit();
    }

    /** Returns the current fragment. */
    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    private void showResultFragment(Barcode barcode, String imageName, int codeType) {
        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putParcelable("Barcode", barcode);
        fragmentArgs.putString("ImageName", imageName);
        fragmentArgs.putInt("ResultCode", codeType);

        // The same result fragment instance is reused, so each call replaces the arguments left by
        // the previous result.
        resultFragment.setArguments(fragmentArgs);
        showFragment(resultFragment);
    }

    public void showBarcode(Barcode barcode, int codeType) {
        // A camera scan passes no image name, which is the only difference from
        // `showNamedBarcode`.
        showResultFragment(barcode, null, codeType);
    }

    public void showNamedBarcode(Barcode barcode, String imageName, int codeType) {
        showResultFragment(barcode, imageName, codeType);
    }

    /**
     * Shows a snackbar with centered text.
     */
    public void showSnackbar(View view, String message, int duration) {
        Snackbar snackbar = createSnackbar(view, message, duration);
        // `R.id.snackbar_text` is the Material snackbar's message view, which is re-aligned here
        // because `createSnackbar` does not touch the text.
        TextView textView = snackbar.getView()
                .findViewById(R.id.snackbar_text);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        snackbar.show();
    }


    public Snackbar createSnackbarFromResource(View view, int message, int duration) {
        return createSnackbar(view, getResources().getString(message), duration);
    }

    public Snackbar createSnackbar(View view, String message, int duration) {
        Snackbar snackbar = Snackbar.make(view, message, duration);

        View snackbarLayout = snackbar.getView();

        snackbarLayout.setBackgroundColor(getResources().getColor(R.color.colorDRISDark));
        // The cast assumes the snackbar sits in a parent that gives it `FrameLayout.LayoutParams`;
        // any other parent would throw `ClassCastException` here.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarLayout.getLayoutParams();
        params.gravity = Gravity.BOTTOM;
        params.height = (int) getResources().getDimension(R.dimen.footer);
        snackbarLayout.setLayoutParams(params);


        return snackbar;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // The drawer is closed for every item, including those that leave for another activity or
        // the image picker.
        drawerLayout.closeDrawers();

        Fragment nextFragment = null;
        switch (menuItem.getItemId()) {
            case R.id.menu_dris:
                // open the website
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://portal.example"));
                startActivity(intent);
                // Returning false tells `NavigationView` not to mark the item as selected, and
                // every branch here does so.
                return false;
            case R.id.menu_scan_image:
                pickImage();
                return false;
            case R.id.menu_scan_log:
                nextFragment = logFragment;
                break;
            case R.id.menu_about:
                // One info fragment serves both the about and support entries, so the section must
                // be set before the fragment is shown.
                infoFragment.setSection("about");
                nextFragment = infoFragment;
                break;
            case R.id.menu_support:
                infoFragment.setSection("support");
                nextFragment = infoFragment;
                break;
            default:
                return false;
        }

        showFragment(nextFragment);

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick returns before `data` is used; the intent data may be null in that
        // case.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 515:
                Uri selectedImage = data.getData();
                imageFragment.setImageUri(selectedImage);
                showFragment(imageFragment);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the scanner closes the activity. Back from a result reached from another
        // screen (image or log) pops that step; every other case returns to the scanner. For
        // example, image → result leaves previous set to the image fragment, so Back pops and
        // shows the image again, while scanner → result falls through to
        // `showFragment(scanFragment)`.
        if (scanFragment != null && scanFragment.isVisible()) {
            finish();
        } else if (currentFragment == resultFragment &&
                previousFragment != scanFragment) {
            // `popBackStack` reverses the last transaction without going through `showFragment`,
            // so `currentFragment` is restored by hand; `previousFragment` is left unchanged.
            currentFragment = previousFragment;
            fragmentManager.popBackStack();
        } else {
            showFragment(scanFragment);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.drawer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.nav_drawer_open,
                R.string.nav_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // `syncState` makes the toolbar's drawer icon match whether the drawer is currently open.
        drawerToggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        // Fragments are created only on first start; when the activity is recreated the fragment
        // manager restores the fragments it already holds, and the fields are pointed at them.
        if (savedInstanceState == null) {
            // first start: create all fragments and show the scanner
            initFragments();
            // A fresh log fragment has not loaded anything yet, so the flag makes it load on its
            // first show.
            reloadScanLog = true;

            showFragment(scanFragment);
        } else {
            // the restored log fragment has an empty list, so it loads again when shown
            reloadScanLog = true;
            // `initFragments` does not run on this path, so the manager field must be set here
            // before the fragments and saved keys are looked up.
            fragmentManager = getSupportFragmentManager();
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment instanceof BarcodeCaptureFragment) scanFragment = (BarcodeCaptureFragment) fragment;
                if (fragment instanceof ImageScanFragment) imageFragment = (ImageScanFragment) fragment;
                if (fragment instanceof ResultFragment) resultFragment = (ResultFragment) fragment;
                if (fragment instanceof InfoFragment) infoFragment = (InfoFragment) fragment;
                if (fragment instanceof ScanLogFragment) logFragment = (ScanLogFragment) fragment;
            }
            // `getFragment` yields null when the key was not saved, such as when no previous
            // screen existed.
            currentFragment = fragmentManager.getFragment(savedInstanceState, "current");
            previousFragment = fragmentManager.getFragment(savedInstanceState, "previous");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so that a recreated activity knows the screen shown and the one Back returns to.
        if (currentFragment != null) fragmentManager.putFragment(outState, "current", currentFragment);
        if (previousFragment != null) fragmentManager.putFragment(outState, "previous", previousFragment);
    }
}
