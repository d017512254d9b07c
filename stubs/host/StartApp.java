package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import drap.dris.barcode.MainActivity;
import drap.dris.barcode.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's host here, Robolectric, doing what a phone does and no more: grants the camera
 * permission as the user would, adds a back camera, launches MainActivity and creates the
 * preview's surface. Run as `mvn test-compile exec:exec@start` (see README); not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** The running activity's lifecycle, as the system drives it. */
    public static ActivityController<MainActivity> controller;

    /** Grants the camera, then starts the app as from the launcher. */
    public static MainActivity start() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return launch();
    }

    /** Starts the app with the permissions granted so far, on a phone with one back camera. */
    public static MainActivity launch() throws IOException {
        System.setProperty("registry.url", RegistryServer.start());
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        // the preview's surface: Robolectric never creates it by itself
        SurfaceView surface = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder =
                ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        idle();
        return activity;
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window into target/NAME.png, as a screenshot would. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        return file;
    }

    @Test
    public void run() throws IOException {
        MainActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar title: " + toolbar.getTitle());
        System.out.println("Screen: " + activity.getCurrentFragment().getClass().getSimpleName()
                + (activity.getCurrentFragment().isVisible() ? " (visible)" : " (hidden)"));
        System.out.println("Screenshot: " + screenshot(activity, "start-screen"));
    }
}
