/*
 * Static helpers that read values through a context's theme. getResourceId resolves a reference
 * attribute, getThemeContext wraps a context in another theme, and the colour getters read a
 * single attribute through obtainStyledAttributes with a fallback.
 */
package com.mivorio.dev936288.app1071765;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Values of the current theme's attributes.
 */
final class ThemeAttributes {
    private ThemeAttributes() {
    }

    /** The resource an attribute points to (e.g. R.attr.toolbar_theme's style), or 0. */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, resolveAttribute follows references down to the final value; an
        // attribute the theme doesn't define yields 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with a theme (overlay) laid over its own. */
    static Context getThemeContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's textColorPrimary, or 0. */
    static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's textColorSecondary, or fallback. */
    static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** A colour attribute of the theme (a colour list gives its default colour), or 0. */
    static int getColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // The attribute array has one element, so its value sits at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // recycle runs in finally, so the TypedArray is returned even when getColor throws.
            a.recycle();
        }
    }
}
