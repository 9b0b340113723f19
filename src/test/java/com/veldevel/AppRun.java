package com.veldevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.veldevel.Common.PhotoUtils.PhotoFetcher;
import com.veldevel.UI.Main.MainActivity;
import com.veldevel.UI.Main.SplashWithLogin;
import com.veldevel.polo.photo.PoloPhotosWrapperActivity;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import backend.BackendServer;

/**
 * Runs the app the way a phone does: the launcher, then each activity it starts, with the back-end
 * stand-in on this machine and the main looper's clock moving on as time passes.
 */
public class AppRun {
    public static final File SCREENS = new File("target/screens");

    public final BackendServer server;
    public Activity launcher;
    public SplashWithLogin splash;
    public MainActivity main;

    public AppRun() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("backend.url", server.baseUrl());
    }

    /** Launcher, splash (its 1.5 s timer), main screen; a PNG of each where shots is true. */
    public MainActivity start(boolean shots) throws Exception {
        launcher = Robolectric.buildActivity(PoloPhotosWrapperActivity.class).setup().get();
        if (shots) shoot(launcher, "1-launcher");
        splash = (SplashWithLogin) next(launcher, SplashWithLogin.class);
        if (shots) shoot(splash, "2-splash");
        waitFor(1500);
        main = (MainActivity) next(splash, MainActivity.class);
        waitFor(100);
        return main;
    }

    /** Starts, the way the system does, the activity that this one started last. */
    public static Activity next(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + intent);
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Lets the background work and the UI's timers run for that long. */
    public static void waitFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + Math.max(ms, 200);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end || PhotoFetcher.currentlyFetchingPhotos());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A PNG of what the activity's window shows. */
    public static File shoot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 1080, height = root.getHeight() > 0 ? root.getHeight() : 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        File file = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
        return file;
    }
}
