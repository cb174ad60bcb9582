package com.teltario.story;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.story.mapeditor.PlaceGeocoder;
import com.teltario.story.provider.StoryListManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;

/**
 * The start: runs the app's launcher in Robolectric on a landscape tablet, with a few photos in the
 * device's photo store and two stories if there are none, prints the texts on the screen and writes
 * target/start.png. Not a test; run it with: mvn -q test -Dtest=Start [-Dstart.photos=DIR] [-Dstart.db=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi", shadows = { HostTestSupport.Scanner.class, PlaceGeocoder.class })
public class Start {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostTestSupport.registerPhotoStore();
        List<File> photos = HostTestSupport.addPhotos(app, 8);
        // -Dstart.photos=<folder>: your own photos go into the photo store too.
        File[] own = new File(System.getProperty("start.photos", "-")).listFiles();
        for (int i = 0; own != null && i < own.length; i++) {
            HostTestSupport.scan(app, own[i]);
        }
        // -Dstart.db=<file>: the shelf runs on that story database (the app's asus_story.db) instead.
        String db = System.getProperty("start.db");
        if (db != null) {
            app.getDatabasePath("asus_story.db").getParentFile().mkdirs();
            Files.copy(new File(db).toPath(), app.getDatabasePath("asus_story.db").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (new StoryListManager(app).getList().isEmpty()) {
            HostTestSupport.addStory(app, "Summer trip", photos.subList(0, 5));
            HostTestSupport.addStory(app, "Birthday", photos.subList(5, 8));
        }

        // As the home screen does: the manifest's MAIN/LAUNCHER activity, started with its launch intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        settle();

        View root = activity.getWindow().getDecorView();
        System.out.println("[start] " + launcher.getName() + " shows:");
        printTexts(root);
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            System.out.println("[start] it started " + next.getComponent().getClassName());
        }

        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/start.png");
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        try {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("[start] screen " + root.getWidth() + "x" + root.getHeight() + " written to " + png.getAbsolutePath());
    }

    // Lets two seconds pass (the shelf loads 700 ms after start) and background loads (AsyncTasks,
    // loaders) finish and reach the screen.
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
