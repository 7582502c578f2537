/*
 * Launches the main screen once, as the launcher would. The host starts LightService first so that
 * the activity's bind finds a binder, and settle lets the bind and the premium checks finish. The
 * decor view is then drawn into a bitmap and written out as PNG, and the light's state is printed.
 */
package com.ralnora.clicklight;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralnora.clicklight.ui.LightActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: opens LightActivity as the launcher does, with Robolectric as the Android host and
 * AndroidHost running the services the app starts and binds, then saves the screen to
 * target/screen.png and prints the light's state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        AndroidHost host = new AndroidHost().startLightService();
        LightActivity activity = Robolectric.buildActivity(LightActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        host.settle();

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode on the
        // class is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so the target folder must
        // already exist, or the stream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // host.lightService was set by startLightService above, so it is never null here.
        System.out.println("LightService running, light " + (host.lightService.isLightOn() ? "on" : "off")
                + "; screen saved to target/screen.png");
    }
}
