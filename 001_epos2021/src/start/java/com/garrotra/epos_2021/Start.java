/*
 * Starts the app under Robolectric and dumps one screen for inspection. An optional JSON state
 * file is first written into the app's preferences through LoggedInState, and then MainActivity is
 * set up. If a screen other than home is named, the matching menu item is clicked. After each of
 * these steps the main looper is run for a fixed time. Every visible non-empty text is then
 * printed depth-first, and the window is drawn into a PNG under target.
 */
package com.garrotra.epos_2021;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric: MyApp from the manifest, then the launcher activity on the screen
 * named by -Dscreen (home by default). Prints the texts on the screen and writes target/screenshot-SCREEN.png.
 * Run: mvn -q test -Dtest=Start -Dstate=001_epos2021/sample-state.json [-Dscreen=customers]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class Start {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "home");
        // An empty path, which is the default, skips LoggedInState. The state is written before
        // the activity is built, so the preferences are already in place when setup runs.
        String state = System.getProperty("state", "");
        if (!state.isEmpty()) LoggedInState.write(MyApp.getInstance(), new File(state));

        // setup() takes the activity through create, start and resume and makes it visible, so the
        // window has a laid-out view tree before the looper runs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        runLooper();
        if (!screen.equals("home")) {
            // Resources live under the package com.garrotra, not under the Java package of this
            // class. getIdentifier returns 0 when no id menu_<screen> exists, for example
            // menu_customers for -Dscreen=customers.
            int id = activity.getResources().getIdentifier("menu_" + screen, "id", "com.garrotra");
            if (id == 0) throw new IllegalArgumentException("No screen named " + screen + " in the menu");
            // Delivers the menu selection to the activity as if the user had picked it. The looper
            // is run again so the chosen screen can load its data.
            shadowOf(activity).clickMenuItem(id);
            runLooper();
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle() + " (" + screen + ")");
        printTexts(root);
        File png = new File("target/screenshot-" + screen + ".png");
        // The bitmap takes the decor view's measured size. Under w1280dp at mdpi, one dp is one
        // pixel, so the width is 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    /** Lets the main looper run, giving background work (database, network) time to post its results. */
    private static void runLooper() throws InterruptedException {
        // The loop runs 30 rounds with a 100 ms sleep in each, about 3 seconds of wall time. The
        // time is fixed: the loop does not stop early when the work is done, and it does not wait
        // longer when the work is slow.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static void printTexts(View view) {
        // Both INVISIBLE and GONE end the walk here, so nothing inside a hidden subtree is
        // printed. Buttons and EditTexts are TextViews, so their texts are printed as well.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
