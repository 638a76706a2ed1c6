/*
 * Sets up each player screen in a fixed order. onCreate lets the subclass set its layout, installs
 * the toolbar and schedules onDelayedAdLoad on the main thread. onPostCreate runs after the
 * subclass's own onCreate, reads the toolbar colours from the theme and passes them to
 * onToolbarSwatchReady. An Up press from the toolbar either closes the screen or opens the first
 * parent class the subclass names, and onDestroy drops the pending delayed call. ParentChecker
 * tests whether those parent names resolve to activities declared in this app.
 */
package com.mivorio.dev936288.app1071765;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the player screens: a layout with a Toolbar (R.id.toolbar) as the support action
 * bar, Up navigation to a parent screen named in getParentClassNamesArray(), and the toolbar's
 * colours handed to the screen once its views exist.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final String TAG = "MivorioActivity";

    /** How long after onCreate onDelayedAdLoad() runs, so the ad comes after the screen. */
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Bound to the main looper, so the delayed call runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    private Toolbar toolbar;

    /** Sets the screen's layout; called by onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /** True lets the base paint the status bar in the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** True installs R.id.toolbar as the support action bar. */
    protected abstract boolean isToolbarEnabled();

    /** A detail screen goes Up by closing itself instead of opening its parent. */
    protected abstract boolean isDetailActivity();

    /** True shows the Up arrow. */
    protected abstract boolean isParentReachable();

    /** The class names of this screen's parents; Up opens the first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById below, which finds no toolbar until the layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar leaves toolbar null, and onPostCreate then reports -1
            // for both colours.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
        // Posted once per onCreate and removed in onDestroy, so a screen closed within the delay
        // never runs onDelayedAdLoad.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    /**
     * The subclass has built its views in onCreate by now, so the toolbar's colour (background)
     * and text colour can be applied to them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Both stay -1 when there is no toolbar; foreground also stays -1 when the theme has no
        // toolbar_theme (resource id 0).
        int background = -1;
        int foreground = -1;
        if (toolbar != null) {
            background = ThemeAttributes.getColor(this, R.attr.colorPrimary);
            int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                // The text colour is read from a context built on the toolbar_theme resource, not
                // from the screen's own theme.
                foreground = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemeContext(this, theme));
            }
            // setStatusBarColor exists only from API 21 (Lollipop), hence the version check.
            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(background);
            }
        }
        onToolbarSwatchReady(background, foreground);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics service is not part of this code; the screen view is only logged.
        Log.d(TAG, "screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** The toolbar shows the activity title, so this sets both. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The toolbar's colours once the screen's views exist: background is the toolbar colour,
     * foreground its text and icon colour; -1 means none.
     */
    protected void onToolbarSwatchReady(int background, int foreground) {
    }

    /** Runs once, a moment after onCreate; subclasses load their ad here. */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends a subclass's onCreateOptionsMenu after it inflated its own items. The base has no
     * items of its own to add, whatever addCommonItems says.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            // A detail screen, or one that names no parent, simply finishes, so Up works without a
            // declared parent.
            if (isDetailActivity() || parents == null || parents.length == 0) {
                finish();
            } else {
                // Builds an explicit intent to parents[0] in this package; navigateUpTo brings
                // that screen forward and finishes this one.
                NavUtils.navigateUpTo(this, new Intent().setClassName(this, parents[0]));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent to go Up to. */
    static class ParentChecker {

        /**
         * True when one of the activity's parent classes is an activity of this app. The app
         * has one UI flavour, so flavour ("material") does not narrow the check.
         */
        boolean isReachable(Activity activity, String flavour) {
            // An activity not built on this base has no parent names to check.
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            if (parents != null) {
                for (String name : parents) {
                    try {
                        // getActivityInfo throws NameNotFoundException unless the name is an
                        // activity declared in this app's manifest, and the first match ends the
                        // search. A null or empty parent array gives false.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not an activity of this app; try the next.
                    }
                }
            }
            return false;
        }
    }
}
