/*
 * Gives the app's display name: the string behind the manifest label when that label is a
 * resource, else the label the package manager loads.
 */
package com.mivorio.dev936288.app1071765;

import android.content.Context;

/**
 * The app's name, which a share text falls back to.
 */
final class AppLabel {
    private AppLabel() {
    }

    /** The string id of the app's label, or 0 when the label is not a resource. */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of getAppNameResId(); for 0, the label as the package manager gives it. */
    static String getAppName(Context context, int resId) {
        if (resId != 0) {
            return context.getString(resId);
        }
        // This also covers a label written as plain text, and falls back to the package name when
        // there is no label at all.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
