/*
 * Uses Robolectric to start the app headless. main runs the single JUnit test through JUnitCore
 * and exits with 0 or 1 depending on the result. The test finds the launcher activity through the
 * package manager, so it follows whatever the manifest declares. It drives that activity through
 * setup and visible, drains the main looper, and draws the decor view into a bitmap. Texts are
 * then printed by a depth-first walk of the visible views.
 */
package com.evvedex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric: builds the manifest's launcher activity, renders its window to
 * target/start.png and prints the texts shown on it. Run with `mvn -B -q test-compile exec:exec`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    public static void main(String[] args) {
        // JUnitCore still honours the class's RunWith, so the test runs under the Robolectric
        // runner and its Config and GraphicsMode settings.
        Result result = JUnitCore.runClasses(AppStart.class);

        for (Failure failure : result.getFailures()) {
            // Only failures are printed; a passing run shows just the test's own output.
            System.out.println(failure.getTrace());
        }

        // The exit code lets a calling script or build step check the result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app. If no launcher activity is declared,
        // resolveActivity yields null and the next line fails.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        // The manifest's class name is loaded and cast to an Activity class; this cast is why
        // unchecked warnings are suppressed.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(cls, main).setup().visible().get();
        // Runs tasks posted during start-up, such as handler posts from onCreate, before the
        // window is measured for the bitmap.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        // Sized from the decor view after layout. With the configured 360dp by 640dp at xhdpi
        // (2x), this comes to about 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");

        try (OutputStream out = new FileOutputStream(png)) {
            // The quality of 100 has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Started " + cls.getName() + ", window " + decor.getWidth() + "x" + decor.getHeight()
                + " rendered to " + png.getPath());
        printTexts(decor);
    }

    // Prints each shown TextView's text, or its description where it shows only an icon
    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all its children, so only what is on
        // screen gets printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }

        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();

            // Empty text with a description is printed as an icon; empty text without a
            // description prints nothing.
            if (text.length() > 0) {
                System.out.println("text: " + text);
            } else if (view.getContentDescription() != null) {
                System.out.println("icon: " + view.getContentDescription());
            }
        }

        // TextView is not a ViewGroup, so each view prints at most once, and children follow their
        // parent in child order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
