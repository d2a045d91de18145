/*
 * Launches the app as a device would and checks that the splash screen hands over to the main
 * menu. The launcher intent comes from the package manager, and its activity class is built with
 * Robolectric. The test then polls until the menu layout exists, renders the decor view to a PNG
 * in the screenshot directory, and finally asserts that the launcher is the main menu activity.
 */
package net.rbgrn.lightracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the manifest's launcher activity as a device would, lets
 * the splash run into the menu and writes target/screenshots/menu.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class StartGameTest {

    @Test
    public void launcherRunsIntoTheMenu() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // A null intent here would mean the manifest declares no launcher activity, and the next
        // assertion reports that.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        assertNotNull("the manifest names a launcher", launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // the splash timer sleeps 4 s of real time off the UI thread, then posts the menu
        for (long end = System.currentTimeMillis() + 10000; activity.findViewById(R.id.main_menu_layout) == null
                && System.currentTimeMillis() < end; Thread.sleep(100)) {
            // Each pass advances the main looper by 100 ms and also sleeps 100 ms of real time, so
            // the timer thread can post. The loop gives up after 10 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNotNull("the menu follows the splash", activity.findViewById(R.id.main_menu_layout));

        View decor = activity.getWindow().getDecorView();
        // The bitmap is sized from the laid-out decor view, which the setup() call above has
        // measured.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // The screenshot.dir system property overrides the output directory, which defaults to
        // target/screenshots. Missing parent directories are created.
        File out = new File(System.getProperty("screenshot.dir", "target/screenshots"), "menu.png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            assertTrue(shot.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
        // The launcher must be the main menu activity itself, so the splash is shown inside it
        // rather than by a separate activity.
        assertEquals(launch.getComponent().getClassName(), LightRacerMainMenuActivity.class.getName());
    }
}
