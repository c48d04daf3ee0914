/*
 * Finds the launcher activity through the package manager and loads its class by name. The status
 * view's id is looked up by its resource name at run time. The screenshot is drawn from the
 * window's decor view into an ARGB bitmap, and the run fails if the target directory does not
 * exist.
 */
package examples;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, with Robolectric as the host: resolves the launcher activity from the manifest,
 * starts it, prints its status line and saves a screenshot to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenExample {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws if the manifest declares no launcher activity for this package.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

        // The id is resolved by name rather than through R, so this file does not need the app's R
        // class.
        int statusId = activity.getResources().getIdentifier("statusText", "id", activity.getPackageName());
        System.out.println("Status: " + ((TextView) activity.findViewById(statusId)).getText());

        View window = activity.getWindow().getDecorView();
        // The bitmap is the size of the laid-out decor view, so it holds the whole window as set
        // up.
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
