/*
 * Starts the app under Robolectric with a song library read from a file and lays out the launched
 * MainActivity's window at full size. It then prints every visible text on the screen and saves a
 * PNG screenshot of it. AppHost.start must run before AppHost.launch.
 */
package com.brisavex.neonplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileReader;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts Neon Player under Robolectric, its host here: the host's part only, then the app's own launch.
 * Run: mvn test -Dtest=StartApp [-Dlibrary=path/to/library.txt]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The library file comes from the "library" system property, with the sample library as
        // the default.
        AppHost.start(new FileReader(System.getProperty("library", "stubs/device/sample-library.txt")));
        MainActivity main = AppHost.launch();

        View root = main.getWindow().getDecorView();
        // 1080 by 1920 pixels is the configured 360dp by 640dp screen at xxhdpi's factor of 3.
        // EXACTLY forces that size whatever the views ask for.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        printText(root);

        // The bitmap matches the laid-out size, so the whole window is drawn.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File screenshot = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(screenshot);
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());
    }

    private static void printText(View view) {
        // A view that is INVISIBLE or GONE is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
