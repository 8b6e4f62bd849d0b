/*
 * Extends StartTest so its setup, launch and checks run unchanged, then renders the resulting
 * window into a PNG file.
 */
package com.CynoTo.XPBrowser;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start (not a *Test, so `mvn -B test` leaves it out; run it with `mvn -B test -Dtest=StartApp`):
 * StartTest's start with the news stand-in, drawn natively; writes the window's picture to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends StartTest {
    @Test
    @Override
    public void start() throws Exception {
        // super.start() leaves the launched activity in browser, which is read afterwards.
        super.start();
        View decor = browser.getWindow().getDecorView();
        // Sized from the laid-out decor view; under 360x640 dp at xhdpi (2×) that is about
        // 720x1280 pixels.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        // The build.dir property overrides the folder; without it the path is relative to the
        // working directory.
        File out = new File(System.getProperty("build.dir", "target"), "start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless and ignores the quality value. compress returns false on failure, so
            // the test fails instead of leaving a broken file unnoticed.
            assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        System.out.println("Start screen: " + out.getAbsolutePath());
    }
}
