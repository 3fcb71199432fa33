/*
 * Runs one Robolectric test that resets the harness, signs a teacher in, launches the main screen
 * and checks that the first criterion title reads Ideas and is visible. It then draws the whole
 * window into a bitmap and writes it as a PNG. Native graphics mode and the fixed screen qualifier
 * decide the picture's size and look.
 */
package com.apps.ips.rubricscorer3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start command: a teacher signs in, the manifest's launcher activity opens on a new account,
 * the first run loads, and the window is saved as target/screenshots/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws IOException {
        AppStart.reset();
        AppStart.signIn("teacher");
        MainActivity main = AppStart.launch().get();

        assertEquals("Ideas", main.rowTitles[0].getText().toString());
        assertTrue(main.rowTitles[0].isShown());

        View window = main.getWindow().getDecorView();
        // The size comes from the laid-out decor view at four bytes a pixel, so at
        // w411dp-h891dp-xhdpi (density 2) the window is at most 822 by 1782 pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/main.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The stream is already closed here, so a nonzero length shows that compress wrote the
        // image.
        assertTrue(file.length() > 0);
    }
}
