/*
 * Launches the app once against a local feed server and records what it shows. The feed server has
 * to be running, and its port written into the default preferences, before the activity is built,
 * because the activity reads those settings as it starts. The poll loop then idles the main looper
 * until the shared quake list is filled and syncing has stopped. The window is drawn into one
 * bitmap, any dialog that is showing is drawn centred on top of it, and printTexts walks the same
 * view trees.
 */
package com.bravotro.android.earthquakestracker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravotro.android.earthquakestracker.utils.AppSettings;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import feedserver.FeedServer;

/**
 * The app's start (README): serves the sample quakes (stubs/feedserver/quakes.txt) with the feed
 * stand-in on this machine and points the feed and connectivity settings at it, launches the
 * launcher activity under Robolectric, lets its first refresh end, saves a screenshot of its window,
 * with any dialog over it, to target/screen.png and prints the texts on screen.
 * Not part of the test run; started with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 is passed and the real port is read back from the bound address, so the run never
        // depends on a fixed port being free.
        HttpServer server = FeedServer.start(new File("stubs/feedserver/quakes.txt"), 0);
        int port = server.getAddress().getPort();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("feedUrl", "http://127.0.0.1:" + port + "/quakes")
                .putString("connectivityHost", "127.0.0.1").putInt("connectivityPort", port).commit();
        Activity activity = Robolectric.buildActivity(BaseEqActivity.class).setup().get();
        // Waits at most 500 rounds of 20 ms, about 10 s. Each round idles the main looper so that
        // results posted from the download's thread are delivered. If time runs out, the
        // screenshot is still taken of whatever state was reached.
        for (int i = 0; i < 500 && (AppSettings.syncing || GcmIntentService.quakes.isEmpty()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        server.stop(0);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        System.out.println("== screen");
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // Centres the dialog over the window: a 800×480 window and a 600×300 dialog shift the
            // canvas by (100, 90) before the dialog is drawn.
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
            System.out.println("== dialog");
            printTexts(top);
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }

    /**
     * Walks the tree depth first, printing the text of each non-empty TextView in child order. A
     * view that is not VISIBLE is skipped together with its whole subtree, so gone or invisible
     * parts print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
