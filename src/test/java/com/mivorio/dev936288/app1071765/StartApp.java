/*
 * Finds the launcher activity through the package manager, drives it with an ActivityController
 * and lets AppHost run the app for fixed spans of milliseconds between steps. The screen is then
 * read back through the RecyclerView with id recycler and the now-playing TextViews. Rows that
 * have no bound view holder are printed from the adapter's AudioItem titles instead.
 */
package com.mivorio.dev936288.app1071765;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, the way a user does (README: "Start"): launches the
 * screen named by -Dscreen (default: the first launcher entry), taps row -Dtap if given, lets the
 * app and its services run, prints what the screen shows and saves a PNG of it in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        // Without -Dscreen, the greedy ".*\\." strips everything up to the last dot, so a launcher
        // class a.b.Player gives Player.
        String screen = System.getProperty("screen", entries.get(0).activityInfo.name.replaceFirst(".*\\.", ""));
        // The class is looked up in this test's own package, and asSubclass throws
        // ClassCastException if it is not an Activity.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the views are laid out
        // before anything reads them.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launcher.setClass(host.app, type)).setup();
        Activity activity = controller.get();
        host.runFor(2000);
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        String tap = System.getProperty("tap");
        if (tap != null) {
            // -Dtap is an adapter position; findViewHolderForAdapterPosition returns null for a
            // row that is not bound, and then this line throws NullPointerException.
            rows.findViewHolderForAdapterPosition(Integer.parseInt(tap)).itemView.performClick();
            host.runFor(1500);
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen:      " + screen + " - " + activity.getTitle());
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // Only rows with a bound view holder have views to read; the other rows fall back to
            // the adapter's item, cast to AudioItem.
            View row = rows.findViewHolderForAdapterPosition(i) != null ? rows.findViewHolderForAdapterPosition(i).itemView : null;
            System.out.println("Row " + i + ":       " + (row != null ? text(row, R.id.row_marker) + " " + text(row, R.id.row_title)
                    + " | " + text(row, R.id.row_description) + " | " + text(row, R.id.row_status)
                    : "  " + ((AudioItem) ((PlaylistAdapter) rows.getAdapter()).getItem(i)).title + " (below the screen)"));
        }
        System.out.println("Now playing: " + text(root, R.id.track_title) + "  " + text(root, R.id.time_current)
                + " / " + text(root, R.id.time_total));

        // Draws the decor view at its laid-out size; real pixels need the NATIVE graphics mode set
        // on the class, and createBitmap throws if the width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws.
        File png = new File("target", "screen-" + screen + ".png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture:     " + png.getAbsolutePath());
        // Ends the activity in lifecycle order before the host is closed.
        controller.pause().stop().destroy();
        host.close();
    }

    /** The text of a visible TextView under root, or "". */
    private static String text(View root, int id) {
        View view = root.findViewById(id);
        // isShown is false when the view or any ancestor is not visible, so hidden fields print as
        // "".
        return view instanceof TextView && view.isShown() ? ((TextView) view).getText().toString() : "";
    }
}
