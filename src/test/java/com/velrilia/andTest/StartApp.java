/*
 * Opens whatever activity the package's launch intent names and prints its toolbar title, visible
 * start buttons and drawer entries. It then renders the window to PNG twice, once as launched and
 * once with the drawer open. NATIVE graphics mode is what makes the drawing produce real pixels.
 * The test asserts nothing, so it fails only when a view is missing or a file cannot be written.
 */
package com.velrilia.andTest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** Starts the app's launcher activity under Robolectric, prints its start screen and draws it to target/start-screen.png, with the drawer open to target/start-drawer.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = controller.get();
        ShadowLooper.idleMainLooper();

        System.out.println("Launcher activity: " + launcher.getSimpleName());
        System.out.println("Toolbar title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        for (int id : new int[]{R.id.button0, R.id.button1, R.id.button2, R.id.button2b, R.id.button3}) {
            View button = activity.findViewById(id);
            // Hidden buttons, such as button2b before a purchase, are skipped. Each visible button
            // prints its two texts as text2 | text1.
            if (button.getVisibility() == View.VISIBLE)
                System.out.println("Button: " + ((TextView) button.findViewById(R.id.test_button_text2)).getText()
                        + " | " + ((TextView) button.findViewById(R.id.test_button_text1)).getText());
        }
        ListView drawer = activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            System.out.println("Drawer item " + i + ": " + ((Map<?, ?>) drawer.getAdapter().getItem(i)).get("item").toString().replace("\n", " / "));

        draw(activity, "target/start-screen.png");
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Opening the drawer without animation still needs an idle looper before the open drawer
        // is laid out and drawn.
        ShadowLooper.idleMainLooper();
        draw(activity, "target/start-drawer.png");
        // The full lifecycle teardown stops any work the start screen posted.
        controller.pause().stop().destroy();
    }

    static void draw(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view got its size from setup's layout; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            // PNG ignores the quality value. The path is relative to the working directory, and
            // its target folder must already exist, or FileOutputStream throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to " + path);
    }
}
