/*
 * Prints each launcher screen's title and rows, then saves a screenshot of it. Screens are handled
 * one after another, in the order the package manager returns them.
 */
package com.valvofen.emhsn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import contenthost.ContentServer;

/**
 * The app's start in its host, with Robolectric standing in for Android: opens each launcher screen from its
 * launcher intent, with the content server running, prints its title and rows and saves a screenshot of it
 * under target/screens/. Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ContentServer.start();
        // setPackage limits the query to this app's own launcher activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(AppTesting.app().getPackageName());
        List<ResolveInfo> screens = AppTesting.app().getPackageManager().queryIntentActivities(launcher, 0);
        File folder = new File("target/screens");
        // Its result is ignored; if the folder cannot be made, opening the PNG fails later.
        folder.mkdirs();
        for (ResolveInfo screen : screens) {
            // The declared class name is loaded, and asSubclass throws ClassCastException if it is
            // not an Activity.
            Activity activity = AppTesting.launch(Class.forName(screen.activityInfo.name).asSubclass(Activity.class)).get();
            System.out.println("Screen " + screen.activityInfo.name + ": " + activity.getTitle());
            RecyclerView list = activity.findViewById(R.id.recycler);
            for (String row : AppTesting.rows(list)) {
                System.out.println("  " + row);
            }
            View root = activity.getWindow().getDecorView();
            // The window is measured and laid out at exactly 480 by 800 pixels, matching the
            // bitmap, so the drawing fills it.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            // NATIVE graphics mode makes this draw real pixels into the bitmap.
            root.draw(new Canvas(bitmap));
            File shot = new File(folder, activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(shot)) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + shot);
        }
    }
}
