/*
 * Starts the app in its host, Robolectric, on a library of songs, prints what the Home page shows
 * and writes a screenshot to target/start.png. Not a test: run it as
 *   mvn -q test -Dtest=StartApp [-Dsongs=FILE]
 * where FILE holds tab-separated lines of title, artist, album, duration in ms and file path.
 */
package com.talrolio.studio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
    @Test public void start() throws Exception {
        Phone.reset();
        String file = System.getProperty("songs", "");
        int n = file.isEmpty() ? -1 : Phone.songs(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        if (n < 0) Phone.sample();
        MainActivity main = Phone.launch();
        Phone.idle(1000);
        View root = main.getWindow().getDecorView();
        System.out.println("Home page:");
        for (String t : Phone.texts(root)) System.out.println("  " + t.replace('\n', ' '));
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
