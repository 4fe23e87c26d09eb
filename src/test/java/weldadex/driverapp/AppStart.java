/*
 * Resolves the app's launcher intent and starts that activity through AppTest. It then waits until
 * the configuration progress bar is absent or hidden, prints the title with every visible text,
 * and renders the window to a PNG.
 */
package weldadex.driverapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: the launcher activity as a phone opens it, beside the server stand-in; prints
 * the screen's texts and draws it to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("weldadex.driverapp");
        Activity activity = startIntent(launch);
        // A null lookup counts as settled, since the launched screen may not contain that progress
        // bar.
        waitFor("the screen to settle", () -> activity.findViewById(R.id.driver_config_progress_bar) == null
                || activity.findViewById(R.id.driver_config_progress_bar).getVisibility() != View.VISIBLE);
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getTitle() + "\n" + allText(screen));
        // The bitmap takes the laid-out decor view's size; native graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to target/screen.png");
    }
}
