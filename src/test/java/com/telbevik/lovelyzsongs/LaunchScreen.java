/*
 * Launches the one screen named by the "screen" system property, falling back to Audio306324, and
 * prints the launcher entries, the toolbar title and every row title. It then measures, lays out
 * and draws the activity's decor view at 480 by 800 pixels into an ARGB bitmap and writes it as a
 * PNG named after the screen under target/. The native graphics mode is what makes that drawing
 * produce real pixels.
 */
package com.telbevik.lovelyzsongs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user would, with Robolectric as the Android host:
 * {@code mvn -B test -Dtest=LaunchScreen -Dscreen=Audio306329}. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreen {

    @Test
    public void launch() throws Exception {
        String screen = System.getProperty("screen", "Audio306324");
        System.out.println("Launcher entries: " + ScreenHarness.launcherActivities());
        ScreenHarness harness = new ScreenHarness();
        Activity activity = harness.launch(screen);

        System.out.println("Toolbar: "
                + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        for (String row : harness.rowTitles())
            System.out.println("Row: " + row);

        View window = activity.getWindow().getDecorView();
        // Measure and layout have to come first: a decor view that was never laid out has zero
        // size, so draw would leave the bitmap blank.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The relative path resolves against the working directory, and the target directory must
        // already exist or FileOutputStream throws.
        String file = "target/" + screen + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
    }
}
