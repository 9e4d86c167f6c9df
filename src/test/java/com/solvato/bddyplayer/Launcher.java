/*
 * Entry point for a test run. It starts StubServer, sets a device id, and builds MainActivity from
 * the package's launch intent, then renders the window off screen. NATIVE graphics mode makes
 * Robolectric draw real pixels, so the picture shows the actual layout.
 */
package com.solvato.bddyplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.StubServer;

/**
 * The start: starts the stand-in servers (stubs/), runs MainActivity under Robolectric, its host
 * here, draws the window into target/screen.png and prints the shown page's title. Run with
 * mvn -q test -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "launcher-device");
        // Resolves the launcher activity from the manifest, so the activity gets the same intent a
        // home screen would send.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.solvato.bddyplayer");
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        View window = activity.getWindow().getDecorView();
        // The window is given an exact 480 by 800 size and laid out before drawing, so its drawing
        // matches the bitmap's size.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getTitle());
    }
}
